/*
 * Drives MainActivity under Robolectric as the launcher, the scanner and the user would, after
 * seedBarcode() has written rows straight into the app's database. Each scan, menu tap and dialog
 * pick runs the main looper afterwards, so that posted work and new dialogs settle before a test
 * reads views, toasts or the printer log. The controller and activity fields are set only by
 * start(), so helpers that use them need start() first.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zebra.sdk.comm.BluetoothConnectionInsecure;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the launcher does and drives it as the scanner and the user would. */
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    MainActivity restart() {
        // Destroys the old instance before building a new one, so anything the new activity shows
        // must come from what the app stored, not from the old instance's fields.
        controller.pause().stop().destroy();
        return start();
    }

    /** A row in the app's barcode table, as the barcode base load leaves it. */
    void seedBarcode(String barcode, String good, String goodkind, String guid) {
        // Uses the myDB file directly and creates the table if it is missing, so rows can be
        // seeded before the app ever ran; insert or replace makes a reseeded barcode overwrite its
        // row.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("myDB"), null);
        db.execSQL("create table if not exists barcodes (barcode text primary key, good text, goodkind text, guid text)");
        db.execSQL("insert or replace into barcodes values (?, ?, ?, ?)", new Object[] {barcode, good, goodkind, guid});
        db.close();
    }

    void scan(String code) {
        // Same action and data_string extra as a DataWedge scan, carrying the raw code.
        activity.sendBroadcast(new Intent("scan.rcv.message").putExtra("com.symbol.datawedge.data_string", code));
        idle();
    }

    /** A menu item, as the user taps it. */
    void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (AsyncTasks, the printer thread) finish and its results reach the UI. */
    void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds, running the main looper each round because
        // background results are posted there; past the deadline the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the printer stand-in received so far: "<MAC>: <ZPL>" each. */
    List<String> printed() {
        List<String> labels = new ArrayList<>();
        // Only INFO entries under the printer stub's tag count, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BluetoothConnectionInsecure.TAG)) {
            if (item.type == Log.INFO) labels.add(item.msg);
        }
        return labels;
    }
}
