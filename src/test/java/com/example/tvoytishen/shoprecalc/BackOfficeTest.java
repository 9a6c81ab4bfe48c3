/*
 * End-to-end tests of the jobs that call the back-office service. Each test runs a
 * BackOfficeServer on a free loopback port, points the app's base_path preference at it, seeds one
 * barcode, and drives the activity with a mode pick, scans and menu items. Requests finish in the
 * background, so the assertions wait on the server's recorded posts, the adapter or a dialog or
 * toast. Tests may change server.data between calls, because the server reads it afresh on every
 * request.
 */
package com.example.tvoytishen.shoprecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the back-office service, against its stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeTest extends AppTestBase {
    BackOfficeServer server;
    int port;

    @Before
    public void startService() throws Exception {
        server = new BackOfficeServer(BackOfficeServer.readData("stubs/backoffice.json"));
        port = server.start(0);
        pointAppAt(port);
        seedBarcode("4601234567890", "Молоко", "1 л", "guid-milk");
    }

    @After
    public void stopService() {
        server.stop();
    }

    void pointAppAt(int port) {
        // The URL ends in the root the server serves under, so app paths such as stock/getInvList
        // reach its handlers; commit() writes before start() builds the activity.
        context().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("base_path", "http://127.0.0.1:" + port + "/sm.ut/hs/").commit();
    }

    /** Waits for the dialog that a finished request opens. */
    void waitForDialog(String title) {
        // Checks the title as well as isShowing, because dialog() returns the latest dialog, which
        // before the answer arrives may still be an earlier one.
        waitFor(() -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle()));
    }

    void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void barcodeBaseLoadsInPagesAndSurvivesRestart() {
        // The server answers getAllBarcodesCount with at most count barcodes sorting after the one
        // sent, so the app fetches the base page by page; i = 5001 formats to 2000000005001, the
        // code scanned after the restart.
        JsonArray barcodes = server.data.getAsJsonArray("barcodes");
        for (int i = 0; i < 5002; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("barcode", String.format("20%011d", i));
            b.addProperty("good", "Товар " + i);
            b.addProperty("goodkind", "шт");
            b.addProperty("guid", "guid-" + i);
            barcodes.add(b);
        }
        start();
        pick(0);
        menu(R.id.action_LoadBarcodes);
        waitFor(() -> activity.barcodesInfo.size() == 5005);
        // The new activity is expected to hold 5005 entries and to resolve the scan without a
        // second load, so the loaded base must have been stored.
        restart();
        pick(0);
        scan("2000000005001");
        assertEquals("Товар 5001 (шт)", text(R.id.textViewInfo));
        assertEquals(5005, activity.barcodesInfo.size());
    }

    @Test
    public void sendRecountToTheChosenDocument() {
        start();
        pick(0);
        scan("4601234567890");
        scan("4601234567890");
        menu(R.id.action_Send);
        waitForDialog("Выбор:Пересчет");
        assertEquals("00002 от 05.12.2026 / Хлебный отдел", dialog().getListView().getAdapter().getItem(1));
        pick(1);
        // The server keys kept recounts by the posted Ид, which the test expects to equal
        // activity.myGUID.
        waitFor(() -> server.invLists.containsKey(activity.myGUID));
        JsonObject sent = server.invLists.get(activity.myGUID);
        assertEquals("inv-2", sent.get("Пересчет").getAsString());
        // Two scans of one barcode are expected as two items of quantity 1, not one item of 2.
        assertEquals("[{\"xmlid\":\"guid-milk\",\"Количество\":1},{\"xmlid\":\"guid-milk\",\"Количество\":1}]",
                sent.get("товары").toString());

        restart();
        assertEquals("inv-2", activity.orderguid);
        assertEquals("00002 от 05.12.2026 / Хлебный отдел", activity.ordername);
    }

    @Test
    public void refusedRecountShowsTheServiceText() {
        // This barcode exists only in the app's local base, so postStock reports guid-unknown,
        // returns Ошибка true and keeps nothing; the toast is the server's ТекстОшибки, then a
        // slash and the app's own message.
        seedBarcode("4600000000001", "Неведомый товар", "шт", "guid-unknown");
        start();
        pick(0);
        scan("4600000000001");
        menu(R.id.action_Send);
        waitForDialog("Выбор:Пересчет");
        pick(0);
        waitForToast("Неизвестный товар guid-unknown/Не получилось передать отсканированное");
        assertTrue(server.invLists.isEmpty());
    }

    @Test
    public void serviceAccountComesFromTheSettings() {
        // The server compares the Authorization header with Basic plus the base64 of data's
        // account and answers 401 on a mismatch, so reaching the chooser shows the app built the
        // header from user_password.
        server.data.addProperty("account", "shop:secret");
        context().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("user_password", "shop:secret").commit();
        start();
        pick(0);
        menu(R.id.action_Send);
        waitForDialog("Выбор:Пересчет");
    }

    @Test
    public void sendDeliveryCheck() {
        start();
        pick(1);
        scan("4601234567890");
        menu(R.id.action_Send);
        waitForDialog("Выбор:Сверка поставки");
        assertEquals("00017 от 10.12.2026 / Молокозавод", dialog().getListView().getAdapter().getItem(0));
        pick(0);
        waitFor(() -> server.deliveryChecks.containsKey(activity.myGUID));
        assertEquals("dc-17", server.deliveryChecks.get(activity.myGUID).get("Пересчет").getAsString());
        assertTrue(server.invLists.isEmpty());
    }

    /** Picks Переоценка and the first unit, and waits for its goods. */
    void revaluationOfFirstUnit() {
        start();
        pick(2);
        waitForDialog("Выбор подразделения");
        pick(0);
        waitFor(() -> activity.barcodesListView.getAdapter() instanceof MyAdapterRevaluation);
    }

    String row(int position) {
        ListAdapter adapter = activity.barcodesListView.getAdapter();
        View view = adapter.getView(position, null, activity.barcodesListView);
        TextView count = view.findViewById(R.id.goodcount);
        // Renders a row as name | count | colour, with the count cell's background as ARGB hex,
        // for example Молоко/1 л | 1 / 2 | ffffffdc; the cast fails unless that background is a
        // ColorDrawable.
        return view.<TextView>findViewById(R.id.goodname).getText() + " | " + count.getText() + " | "
                + Integer.toHexString(((ColorDrawable) count.getBackground()).getColor());
    }

    @Test
    public void revaluationCountsColoursAndPrintsEachScannedGood() {
        revaluationOfFirstUnit();
        assertEquals("Молоко/1 л | 0 / 2 | ffffffff", row(0));
        assertEquals("Хлеб/батон | 0 / 1 | ffffffff", row(1));

        scan("4601234567890");
        assertEquals("Молоко/1 л | 1 / 2 | ffffffdc", row(0));
        assertEquals("Молоко (1 л)", text(R.id.textViewInfo));
        assertEquals("2", text(R.id.textViewCurrentGoodCount));
        assertEquals("1", text(R.id.textViewAllGoodsCount));
        waitFor(() -> printed().size() == 1);
        assertTrue(printed().get(0).startsWith("CC:78:AB:8D:00:11: ^XA^CI28^FO30,30^A0N,50,50^FDМолоко 1 л"));

        View first = activity.barcodesListView.getAdapter().getView(0, null, activity.barcodesListView);
        // A tap is expected to add one, taking milk from 1 / 2 to 2 / 2, and the next scan to 3 /
        // 2; the tap also prints, which is why three labels are awaited.
        activity.barcodesListView.performItemClick(first, 0, 0);
        idle();
        assertEquals("Молоко/1 л | 2 / 2 | ffdcffdc", row(0));
        scan("4601234567890");
        assertEquals("Молоко/1 л | 3 / 2 | ffffdcdc", row(0));
        waitFor(() -> printed().size() == 3);

        // A good that is not in the unit's list gives неверный ШК, resets the info text and prints
        // nothing, so the count stays at 3.
        scan("4605555555555");
        assertEquals("неверный ШК", ShadowToast.getTextOfLatestToast());
        assertEquals("Отсканируйте товар", text(R.id.textViewInfo));
        idle();
        assertEquals(3, printed().size());
    }

    @Test
    public void scanOrTapBeforeTheGoodsLoadIsAnError() {
        start();
        pick(0);
        scan("4601234567890");
        // No unit is picked, so no goods are loaded; the tap on an old row must not throw, and the
        // scan must give неверный ШК.
        menu(R.id.action_documentMode);
        pick(2);
        waitForDialog("Выбор подразделения");
        View first = activity.barcodesListView.getAdapter().getView(0, null, activity.barcodesListView);
        activity.barcodesListView.performItemClick(first, 0, 0);
        scan("4601234567890");
        assertEquals("неверный ШК", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallLabelSizeIsShownAndPrinted() {
        revaluationOfFirstUnit();
        menu(R.id.action_changeSize);
        assertEquals("Выбор размера этикетки", shadowOf(dialog()).getTitle());
        pick(1);
        assertEquals("ShopRecalc:Переоценка (43*25)", activity.getTitle().toString());
        scan("4609876543210");
        waitFor(() -> printed().size() == 1);
        assertEquals("CC:78:AB:8D:00:11: ^XA^CI28^FO10,10^A0N,25,25^FDХлеб батон^FS^FO10,50^A0N,50,50^FD45.00^FS^XZ",
                printed().get(0));
    }

    @Test
    public void sendRevaluationKeepsScannedGoodsAndReloadsTheList() {
        revaluationOfFirstUnit();
        scan("4609876543210");
        // Kept to detect the reload: the test expects the app to set a new adapter once the post
        // succeeds.
        ListAdapter before = activity.barcodesListView.getAdapter();
        menu(R.id.action_Send);
        waitFor(() -> server.revaluations.size() == 1);
        assertEquals("{\"unitname\":\"Магазин на Ленина\",\"unitguid\":\"unit-lenina\","
                + "\"goods\":[{\"barCode\":\"4609876543210\",\"countScanned\":1}]}", server.revaluations.get(0).toString());
        waitFor(() -> activity.barcodesListView.getAdapter() != before);
        assertEquals("Хлеб/батон | 0 / 1 | ffffffff", row(1));

        // With the unit gone, postRevaluatedGoods reports both the unit and the barcode as unknown
        // and records nothing, so revaluations keeps its single entry.
        server.data.getAsJsonObject("goods").remove("unit-lenina");
        scan("4609876543210");
        menu(R.id.action_Send);
        waitForToast("Неизвестный подразделение unit-lenina, штрихкод 4609876543210/Не получилось отправить товары к переоценке");
        assertEquals(1, server.revaluations.size());
    }

    @Test
    public void serviceDownGivesConnectionErrorsAndKeepsTheList() {
        // With the server stopped before start, every call fails to connect; each job shows its
        // own connection-error toast, and the failed send leaves the single scanned row in place.
        server.stop();
        start();
        pick(0);
        scan("4601234567890");
        menu(R.id.action_LoadBarcodes);
        waitForToast("Загрузка базы штрихкодов ошибка связи");
        menu(R.id.action_Send);
        waitForToast("Загрузка списка приказов ошибка связи");
        assertEquals(1, activity.barcodesListView.getAdapter().getCount());
        menu(R.id.action_documentMode);
        pick(2);
        waitForToast("Получение списка отделов ошибка связи");
    }
}
