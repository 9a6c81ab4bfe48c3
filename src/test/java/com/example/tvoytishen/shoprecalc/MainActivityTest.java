/*
 * Tests MainActivity without the back office. Two barcodes are seeded before each test, so scans
 * resolve from the local base. The tests drive the activity with scans, menu items and dialog
 * picks, then check views, toasts, notifications and the printer log; restart() shows what the app
 * keeps between instances.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Before
    public void barcodeBase() {
        seedBarcode("4601234567890", "Молоко", "1 л", "guid-milk");
        seedBarcode("4609876543210", "Хлеб", "батон", "guid-bread");
    }

    int rows() {
        return activity.barcodesListView.getAdapter().getCount();
    }

    @Test
    public void startsWithToolbarInfoAndModeDialog() {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getActionBar());
        assertEquals("ShopRecalc:Пересчет", toolbar.getTitle().toString());
        assertEquals("Отсканируйте товар", text(R.id.textViewInfo));
        assertEquals("Выбор режима работы", shadowOf(dialog()).getTitle());
        assertEquals(3, dialog().getListView().getCount());
        // The mode dialog has three items; item 1 switches the title to Сверка поставки, and
        // action_documentMode reopens the dialog.
        pick(1);
        assertEquals("ShopRecalc:Сверка поставки", toolbar.getTitle().toString());
        menu(R.id.action_documentMode);
        pick(0);
        assertEquals("ShopRecalc:Пересчет", toolbar.getTitle().toString());
    }

    @Test
    public void knownBarcodeAddsRowOnTopUnknownOneIsAnError() {
        start();
        pick(0);
        scan("4601234567890");
        scan("4609876543210");
        assertEquals(2, rows());
        // The newest scan goes to row 0; the counters show 1 for the current good and 2 for all
        // goods.
        assertEquals("Хлеб", ((scanListItem) activity.barcodesListView.getAdapter().getItem(0)).good);
        assertEquals("Хлеб (батон)", text(R.id.textViewInfo));
        assertEquals("1", text(R.id.textViewCurrentGoodCount));
        assertEquals("2", text(R.id.textViewAllGoodsCount));

        // An unknown code leaves the list at two rows and raises both a toast and exactly one
        // notification titled Ошибка.
        scan("0000000000000");
        assertEquals(2, rows());
        assertEquals("штрихкод не найден", ShadowToast.getTextOfLatestToast());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Ошибка", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void printerAddressCodeIsKeptAcrossRestart() {
        start();
        scan("4601234567890");
        // The address is expected to stay unchanged after a 13-digit good, a 12-digit code and an
        // 11-character code starting ac3fa4; only the 12-character code below changes it, and the
        // toast shows that code in colon-separated pairs.
        scan("460123456789");
        scan("ac3fa412345");
        assertEquals("CC:78:AB:8D:00:11", activity.printerMacAddress);

        scan("ac3fa4123456");
        assertTrue(ShadowToast.showedToast("Адрес принтера изменен на : ac:3f:a4:12:34:56"));
        // The new address must come back after the restart, so the app has to store it.
        restart();
        assertEquals("ac:3f:a4:12:34:56", activity.printerMacAddress);
    }

    @Test
    public void setGoodCountReplacesTheLastCountWithANumberAboveZero() {
        start();
        menu(R.id.action_SetGoodCount);
        // With nothing scanned, the count can't be set.
        assertEquals("сейчас нельзя изменять количество", ShadowToast.getTextOfLatestToast());

        scan("4601234567890");
        scan("4609876543210");
        // Each round the dialog prefills 1, which shows that the empty, 0 and abc inputs left
        // bread's count alone; 5 then replaces it, making all goods 1 + 5 = 6.
        for (String input : new String[] {"", "0", "abc", "5"}) {
            menu(R.id.action_SetGoodCount);
            AlertDialog dialog = dialog();
            EditText field = dialog.findViewById(R.id.input_text);
            assertEquals("1", field.getText().toString());
            field.setText(input);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("5", text(R.id.textViewCurrentGoodCount));
        assertEquals("6", text(R.id.textViewAllGoodsCount));
    }

    @Test
    public void labelSizeChangeKeepsTheScanList() {
        start();
        pick(0);
        scan("4601234567890");
        menu(R.id.action_changeSize);
        pick(1);
        assertEquals("43*25", activity.priceSize);
        assertEquals(1, rows());
    }

    @Test
    public void cancelLastGoodAndClear() {
        start();
        scan("4601234567890");
        scan("4609876543210");
        menu(R.id.action_CancelLastGood);
        assertEquals(1, rows());
        assertEquals("Молоко (1 л)", text(R.id.textViewInfo));

        // Clear empties the list and starts a new document id, while cancel removes only the
        // newest row.
        String document = activity.myGUID;
        menu(R.id.action_Clear);
        assertEquals(0, rows());
        assertEquals("Отсканируйте товар", text(R.id.textViewInfo));
        assertNotEquals(document, activity.myGUID);
    }

    @Test
    public void scanListAndDocumentIdSurviveRestart() {
        start();
        scan("4601234567890");
        String document = activity.myGUID;
        restart();
        assertEquals(1, rows());
        assertEquals("Молоко (1 л)", text(R.id.textViewInfo));
        assertEquals(document, activity.myGUID);
    }

    @Test
    public void testPrintGoesToThePrinterAddress() {
        start();
        menu(R.id.action_testPrint);
        waitFor(() -> !printed().isEmpty());
        // The print runs in the background, hence the wait before reading the log.
        assertTrue(printed().get(0).startsWith("CC:78:AB:8D:00:11: ^XA~TA000"));
    }

    @Test
    public void backTwiceWithinHalfASecondCloses() throws InterruptedException {
        start();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The 600 ms sleep lets the first press expire, so the second press starts a new window
        // and only the third, right after it, closes the activity.
        Thread.sleep(600);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
