/*
 * Runs a handheld-scanner inventory screen with three modes chosen from a dialog at start: a
 * recount, a delivery check and a revaluation. Scans arrive as broadcasts and go through
 * barcodeScanned. In recount and delivery check it looks the code up in the in-memory barcodesInfo
 * map and prepends a row to barcodeList. In revaluation it matches the code against
 * goodsForRevaluationList, counts it and prints a price label over Bluetooth. A local SQLite
 * database keeps the barcode catalogue, the pending scan list and the current document ids; they
 * are loaded in onCreate and written back in onStop and onDestroy. Nested AsyncTask classes call
 * an HTTP service under base_path, and their onPostExecute callbacks chain the flow: fetch a
 * document or unit list, let the user pick from a dialog, then fetch or post data, with
 * updateViews refreshing the screen afterwards.
 */
package com.example.tvoytishen.shoprecalc;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity state is shared by the dialogs, the broadcast receiver and the AsyncTask callbacks, all
 * of which run on the main thread; doInBackground methods also read fields such as barcodeList,
 * myGUID, orderguid and unitItem directly from a worker thread.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * SharedPreferences file and keys; saveSettings writes back only the printer address key,
     * while the base path and user password keys are only read, in loadSettings.
     */
    public static final String APP_PREFERENCES = "mysettings";
    public static final String APP_PREFERENCES_MAC_ADDRESS = "mac_address";
    public static final String APP_PREFERENCES_BASE_PATH = "base_path";
    public static final String APP_PREFERENCES_USER_PASSWORD = "user_password";
    /**
     * Barcode catalogue in memory, keyed by barcode text; filled from the barcodes table in
     * onCreate, extended by both download tasks, and read on every scan outside revaluation mode.
     */
    Map<String, barcodeInfo> barcodesInfo = new HashMap<String, barcodeInfo>();
    /**
     * Mode names shown by selectDocumentMode; the dialog listener reads the chosen entry from this
     * field, and documentMode is compared against these same literals throughout the class.
     */
    public String[] documentModeArr;
    /**
     * Id and display name of the recount or delivery-check document chosen in selectOrder; stored
     * in curr_val and posted as the document reference with each scan list.
     */
    public String orderguid;
    public String ordername;
    /**
     * True while a barcode download is running, so the load menu item cannot start a second
     * download chain on top of the first.
     */
    public boolean isGetAllBarcodesTask = false;
    /**
     * Upload id sent with each posted scan list; it survives restarts through curr_val and is
     * replaced only by the Clear menu action.
     */
    public String myGUID;
    public String currBarcode;
    /**
     * Starts in recount mode; every mode check uses these exact strings, so changing one literal
     * without the others changes which branch runs.
     */
    public String documentMode = "Пересчет";
    /**
     * Label size, either 50*70 or 43*25; in revaluation it picks between an item's ZPL and
     * ZPLsmall templates, and any other value prints nothing.
     */
    public String priceSize;
    public int goodsForRevaluationIndex=-1; //пока у нас выбран товар на который указывает тсд, если товар не выбран то тут -1
    public GoodsForRevaluationList goodsForRevaluationList;
    public GoodsForRevaluationItem goodsForRevaluationItem;
    public UnitsList unitsList;
    public UnitItem unitItem;
    /**
     * Documents offered by selectOrder, rebuilt by the list-fetch tasks; the dialog's row index
     * maps straight into this list.
     */
    public ArrayList<orderListItem> orderList;
    BroadcastReceiver br;
    public String printerMacAddress;
    /**
     * Last barcode received during a paged download; sent as the starting point of the next page
     * and reset to empty before a fresh download.
     */
    String lastBarcodeLoading = "";
    ListView ordersListView;
    TextView textViewInfo,textViewCurrentGoodCount,textViewAllGoodsCount;
    myOrderListAdapter orderListAdapter;
    myAdapter adapter;
    MyAdapterRevaluation adapterRevaluation;

    /**
     * Scan rows with the newest at index 0, because barcodeScanned inserts at the front;
     * updateViews and the cancel and set-count menu actions all rely on that order.
     */
    ArrayList<scanListItem> barcodeList;
    DBHelper dbHelper;
    ListView barcodesListView;
    /**
     * Action of the scanner broadcast; the receiver in onCreate reads the scanned text from a
     * string extra of this intent.
     */
    public static final String BROADCAST_ACTION = "scan.rcv.message";

    SharedPreferences mSettings;

    /**
     * Fixed id, so each new error notification replaces the previous one instead of stacking up.
     */
    private static final int NOTIFY_ID = 101;
    public String getNewGuid(){return UUID.randomUUID().toString();}
    /**
     * Time of the previous back press; static, so it outlives a single activity instance.
     */
    private static long back_pressed;
    public void sayAnything(String message)
    {
        Toast toast = Toast.makeText(getApplicationContext(),
                message,
                Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * Pool for the confirmation sound; soundIdShot holds the id returned when the sound is loaded
     * in onCreate.
     */
    SoundPool sp;
    int soundIdShot;
    /**
     * Plays the loaded sound at full volume on both channels, priority 0, without looping, at
     * normal rate.
     */
    public void playOk(){
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }

    /**
     * Builds a one-off label: a Code 128 barcode 100 dots high at x=50, y=200 with its own text
     * line turned off, and the same code as large text above it at y=75, then sends it to the
     * current printer address.
     */
    void print(String barcode){
        // этикетка: штрихкод и под ним текст кода
        String zpl = "^XA" + "^FO50,200" + "^BY2" +
                "^BCN,100,N,N,N" +
                "^FD" + barcode + "^FS" +
                "^ASN,100,100" +
                "^FO50,75" +
                "^FD" + barcode + "^FS" +
                "^XZ";
        PrintZPL printZPL=new PrintZPL();
        printZPL.printZPLViaBluetooth(zpl,printerMacAddress);
    }

    /**
     * Sends ready ZPL to printerMacAddress; revaluation items carry their own templates, so no
     * layout is built here.
     */
    void printZPL(String zpl){
        PrintZPL printZPL=new PrintZPL();
        printZPL.printZPLViaBluetooth(zpl,printerMacAddress);
    }

    /**
     * Reports an error twice, as a notification under NOTIFY_ID and as a toast; the empty intent
     * only gives the notification something to open, and auto-cancel hides it on tap.
     */
    public void sayErr(String message)
    {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(message)
                .setAutoCancel(true); // automatically hide the notification after click;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // Both lines OR the flags in, adding vibration and sound on top of the defaults the
        // builder already set rather than replacing them.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notificationManager.notify(NOTIFY_ID, notification);
        sayAnything(message);
    }



    /**
     * Order matters here: dbHelper must exist before the three loads, barcodeList before
     * loadScanList, and the text views before updateViews reads the lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceSize="50*70";
        // Allows up to five overlapping streams on the music channel.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.shot, 1);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbHelper = new DBHelper(this);

        // Each scan cancels all notifications, clearing the last error before the new code is
        // handled.
        br = new BroadcastReceiver() {
            @Override public void onReceive(Context context, android.content.Intent intent) {
                String currBarcode = intent.getStringExtra("com.symbol.datawedge.data_string");
                // this will get new scan data
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                barcodeScanned(currBarcode);
            }};
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(br, filter);
        // The catalogue is read first; barcodeList is created next because loadScanList appends
        // the saved rows to it.
        loadLocalBarcodes();
        barcodeList = new ArrayList();
        loadScanList();
        // Settings load after the lists; the null checks below cover an empty curr_val table on
        // first run, since saveSettings binds these strings and SQLiteStatement rejects a null
        // bind.
        loadSettings();

        if (orderguid==null){orderguid="";}
        if (ordername==null){ordername="";}

        textViewInfo=(TextView)findViewById(R.id.textViewInfo);
        textViewCurrentGoodCount=(TextView)findViewById(R.id.textViewCurrentGoodCount);
        textViewAllGoodsCount=(TextView)findViewById(R.id.textViewAllGoodsCount);
        // A new id is made only when none was stored, so a saved id keeps the same upload session
        // across restarts.
        if (myGUID==null){myGUID=getNewGuid();}
        barcodesListView = (ListView) findViewById(R.id.barcodesListView);
        // The adapter wraps barcodeList itself, so in-place changes only need
        // notifyDataSetChanged, while replacing the list object needs a new adapter.
        adapter = new myAdapter(this,barcodeList);
        barcodesListView.setAdapter(adapter);
        orderList = new ArrayList();
        updateViews();

        // The mode dialog opens on every start; until a choice is made the screen keeps working in
        // recount mode.
        selectDocumentMode();

    }

    /**
     * Fills the shared documentModeArr and shows it as a list dialog; item clicks report the row
     * index, so which >= 0 accepts every list choice and skips negative button ids.
     */
    protected void selectDocumentMode() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Выбор режима работы");

        documentModeArr = new String[3];
        documentModeArr[0]="Пересчет";
        documentModeArr[1]="Сверка поставки";
        documentModeArr[2]="Переоценка";

        adb.setItems(documentModeArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    documentMode = documentModeArr[which];
                    changeDocumentMode();
                    playOk();
                    updateViews();
                }
            }
        });
        adb.create().show();
    }

    protected void selectPriceSize() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Выбор размера этикетки");

        final String[] documentModeArr = new String[2];
        documentModeArr[0]="50*70";
        documentModeArr[1]="43*25";

        adb.setItems(documentModeArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    priceSize = documentModeArr[which];
                    playOk();
                    updateViews();
                }
            }
        });
        adb.create().show();
    }

    /**
     * Revaluation starts the unit request, whose callback leads to selectUnit and then to the
     * goods download; any other mode drops the in-memory scan and order lists and binds a fresh
     * empty adapter.
     */
    protected void changeDocumentMode(){
        if (documentMode.equals("Переоценка")) {
            new getUnitsListTask().execute();
            // Tapping a revaluation row is handled as a scan of that row's barcode, so it counts
            // and prints exactly like a real scan; the listener stays attached after leaving the
            // mode, which is why it rechecks documentMode.
            barcodesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    if (documentMode.equals("Переоценка") && goodsForRevaluationList != null) {
                        // position indexes goods directly because MyAdapterRevaluation is built on
                        // this same list.
                        barcodeScanned(goodsForRevaluationList.goods.get(position).barCode);
                    }
                }
            });

        } else {
            // Replacing barcodeList discards the rows loaded from scanlist; the next saveScanList
            // then writes the empty list over the table.
            barcodesListView = (ListView) findViewById(R.id.barcodesListView);
            barcodeList = new ArrayList();
            adapter = new myAdapter(this, barcodeList);
            barcodesListView.setAdapter(adapter);
            orderList = new ArrayList();

        }
    }

    /**
     * Must run after goodsForRevaluationList is set; the goods callback calls it only when the
     * reply has no error flag.
     */
    protected void changeDocumentModeRevaluation(){
        adapterRevaluation = new MyAdapterRevaluation(this,goodsForRevaluationList.goods);
        barcodesListView.setAdapter(adapterRevaluation);
    }

    /**
     * Builds unit names in unitsList order so the dialog index picks the matching unit; unitItem
     * is cleared first and set only by a choice, which then starts the goods download.
     */
    protected void selectUnit(){
        unitItem=null;
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Выбор подразделения");

        final String[] documentModeArr = new String[unitsList.units.size()];
        for(int i=0 ;i<documentModeArr.length;i++){
            documentModeArr[i]=unitsList.units.get(i).name;
        }

        adb.setItems(documentModeArr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    unitItem = unitsList.units.get(which);
                    if (unitItem != null) {
                        new getGoodsForRevaluationTask().execute();
                    }
                    playOk();
                    updateViews();
                }
            }
        });
        adb.create().show();
    }

    /**
     * Sums count over all rows; three rows with counts 1, 1 and 5 give 7.
     */
    int getAllGoodsCount(ArrayList<scanListItem> barcodeList){
        int result =0;
        for (int i=0;i<barcodeList.size() ; i++){
            result+=barcodeList.get(i).count;
        }
        return result;
    }

    /**
     * Fills the title and three text views from the active mode: revaluation shows the item at
     * goodsForRevaluationIndex with its expected and scanned counts, other modes show the newest
     * row and the total of all counts.
     */
    protected void updateViews()
    {

        setTitle("ShopRecalc:"+ documentMode);
        if (documentMode.equals("Переоценка")){
            // The label size appears in the title only in revaluation, the one mode that prints on
            // scan.
            setTitle("ShopRecalc:" + documentMode+" (" +priceSize+")" );
            if (goodsForRevaluationList!=null)
            {
                if (goodsForRevaluationList.goods.size()>0){
                    // The index is -1 before any scan and after an unmatched one, so the
                    // placeholder text is shown.
                    if (goodsForRevaluationIndex>=0){
                        textViewInfo.setText(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).good +" (" +goodsForRevaluationList.goods.get(goodsForRevaluationIndex).property +")");
                        textViewCurrentGoodCount.setText(Integer.toString(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).count));
                        textViewAllGoodsCount.setText(Integer.toString(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).countScanned));
                    }else{
                        textViewInfo.setText("Отсканируйте товар");
                        textViewCurrentGoodCount.setText("0");
                        textViewAllGoodsCount.setText("0");
                    }
                }else{
                    textViewInfo.setText("Отсканируйте товар");
                    textViewCurrentGoodCount.setText("0");
                    textViewAllGoodsCount.setText("0");
                }

                // The catch absorbs a null adapterRevaluation, which occurs when a goods list
                // arrived with its error flag set and no adapter was built.
                try{
                adapterRevaluation.notifyDataSetChanged();
                }catch (Exception e) {
                }
            }

        }else{
            /*если список сканирования не пуст то выводим данные по последнему реально отсканированному штрихкоду*/
            if (barcodeList.size()>0){
                textViewInfo.setText(barcodeList.get(0).good +" (" +barcodeList.get(0).goodkind +")");
                textViewCurrentGoodCount.setText(Integer.toString(barcodeList.get(0).count));
                textViewAllGoodsCount.setText(Integer.toString(getAllGoodsCount(barcodeList)));
            }else{
                textViewInfo.setText("Отсканируйте товар");
                textViewCurrentGoodCount.setText("0");
                textViewAllGoodsCount.setText("0");
            }
            adapter.notifyDataSetChanged();
            barcodesListView.invalidate();
            // Scrolls to the top because index 0 holds the newest scan.
            if (barcodeList.size()>0){
            barcodesListView.smoothScrollToPosition(0);}
            try{
                adapter.notifyDataSetChanged();
            }catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Saves here as well as in onStop; both paths rewrite the same rows from scratch, so
        // running twice gives the same stored result.
        onStopActions();
        unregisterReceiver(br);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        onStopActions();
        super.onStop();
    }

    /**
     * Writes the scan list and current document ids to SQLite and the printer address to
     * preferences; also called after each successful server reply that changes state.
     */
    void onStopActions()
    {
        saveScanList();
        saveSettings();
    }

    /**
     * Reads curr_val into orderguid, ordername and myGUID, where with several rows the last wins
     * and with none the fields keep their values; then opens mSettings, which saveSettings needs,
     * so this must run first.
     */
    protected void loadSettings()
    {

        //читаем в приватную настройку
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.rawQuery("SELECT orderguid, ordername, myGUID FROM curr_val", null);

        if (cursor.moveToFirst()) {
            do {
                orderguid = cursor.getString(0);
                ordername = cursor.getString(1);
                myGUID = cursor.getString(2);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        //читаем в основную настройку
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        if (mSettings.contains(APP_PREFERENCES_MAC_ADDRESS)) {
            printerMacAddress = mSettings.getString(APP_PREFERENCES_MAC_ADDRESS, "");
        }else{
            // Default printer used until a preference exists or a 12-character address code is
            // scanned.
            printerMacAddress="CC:78:AB:8D:00:11";
        }
        // Missing keys fall back to the field initializers, which have already run before
        // onCreate.
        base_path = mSettings.getString(APP_PREFERENCES_BASE_PATH, base_path);
        user_password = mSettings.getString(APP_PREFERENCES_USER_PASSWORD, user_password);



    }

    /**
     * Deletes and reinserts curr_val so the table holds a single row; relies on loadSettings
     * having set mSettings.
     */
    protected void saveSettings()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // curr_val has no key, so without this delete INSERT OR REPLACE would add a new row on
        // every save.
        db.execSQL("delete from curr_val;");
        // Список заносим
        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  curr_val  ( orderguid, ordername, myGUID  ) VALUES ( ? , ? , ?)");
        stmt.bindString(1, orderguid);
        stmt.bindString(2, ordername);
        stmt.bindString(3, myGUID);

        stmt.execute();
        stmt.clearBindings();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Only the printer address is written here; apply stores it in the background.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_MAC_ADDRESS, printerMacAddress);
        editor.apply();
    }

    /**
     * Loads the whole barcodes table into barcodesInfo, where a later put for the same barcode
     * replaces the earlier entry; the closing sound marks the end of the load.
     */
    protected void loadLocalBarcodes()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.rawQuery("SELECT barcode, good, goodkind, guid FROM barcodes", null);
        if (cursor.moveToFirst()) {
            do {
                String barcode = cursor.getString(0);
                String good = cursor.getString(1);
                String goodkind = cursor.getString(2);
                String guid = cursor.getString(3);
                barcodesInfo.put(barcode,new barcodeInfo(barcode,good,goodkind,guid));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        playOk();
    }

    /**
     * Appends saved rows in table order, which is the order saveScanList wrote them, so the newest
     * scan stays first after a restart.
     */
    protected void loadScanList()
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransactionNonExclusive();
        Cursor cursor = db.rawQuery("SELECT barcode, guid, count, good, goodkind FROM scanlist", null);
        if (cursor.moveToFirst()) {
            do {
                String barcode = cursor.getString(0);
                String guid = cursor.getString(1);
                int count = cursor.getInt(2);
                String good = cursor.getString(3);
                String goodkind = cursor.getString(4);
                barcodeList.add(new scanListItem(barcode,guid,count,good, goodkind));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Clears scanlist and writes every row of barcodeList in one transaction; the table has no
     * key, so the delete is what keeps rows from piling up.
     */
    protected void saveScanList()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from scanlist;");
        // Список заносим
        db.beginTransactionNonExclusive();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  scanlist  ( barcode, guid, count, good, goodkind ) VALUES ( ? , ? , ? , ? , ? )");
        // заносим товары
        for (int i = 0; i < barcodeList.size(); i++) {
            scanListItem scanListItem = barcodeList.get(i);
            String barcode = scanListItem.barcode;
            String guid = scanListItem.guid;
            int count = scanListItem.count;
            String good = scanListItem.good;
            String goodkind = scanListItem.goodkind;
            // Apostrophes are removed from names before storing, the same as in the catalogue
            // downloads.
            good=good.replace("\'","");
            goodkind=goodkind.replace("\'","");

            stmt.bindString(1, barcode);
            stmt.bindString(2, guid);
            stmt.bindLong(3, count);
            stmt.bindString(4, good);
            stmt.bindString(5, goodkind);
            stmt.execute();
            stmt.clearBindings();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Empties the list in place so the current adapter stays bound to it.
     */
    protected void clearBarcodesList()
    {
        barcodeList.clear();
        adapter.notifyDataSetChanged();
        barcodesListView.invalidate();
        updateViews();
    }

    /**
     * Linear search returning the first document whose display name matches exactly, or an empty
     * string when none does.
     */
    protected String findOrderGUIDbyOrderName(String orderName){
        //по выбранной строке в списке заказов или документов оприходования или пересчета находит
        //guid выбранного документа
        for(int i =0;i<orderList.size();i++){
            orderListItem orderListItem = orderList.get(i);
            if (orderListItem.ordername.equals(orderName)){
                return orderListItem.orderguid;
            }
        }
        return "";
    }

    /**
     * Shows orderList names in list order; the chosen entry becomes the current document, and the
     * scan list is posted at once, to the recount endpoint in recount mode and to the
     * delivery-check endpoint otherwise.
     */
    protected void selectOrder() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Выбор:"+documentMode);

        final String[] orderNames = new String[orderList.size()];
        for (int i =0; i<orderList.size(); i++){
            orderListItem orderListItem = orderList.get(i);
            orderNames[i] = orderListItem.ordername;
        }
        adb.setItems(orderNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    orderListItem orderListItem = orderList.get(which);
                    ordername = orderListItem.ordername;
                    orderguid = orderListItem.orderguid;
                    if (documentMode.equals("Пересчет"))
                    {new postInvListTask().execute();}
                    else {new postDeliveryCheckListTask().execute();}
                    playOk();
                    updateViews();
                }
            }
        });

        adb.create().show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // flag marks items fully handled here; items that leave it false, such as the mode and
        // size dialogs, still reach the superclass, and updateViews runs after every item.
        boolean flag=false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id){
            case R.id.action_settings:{ flag=true;break;}
            case R.id.action_documentMode:{selectDocumentMode();break;}
            // Clears and saves first, then takes a new upload id, so the stored myGUID is replaced
            // only at the next save.
            case R.id.action_Clear:{clearBarcodesList();onStopActions();myGUID=getNewGuid();flag=true;break;}
            case R.id.action_changeSize:{selectPriceSize();break;}

            case R.id.action_LoadBarcodes:{
                // Ignored while a download chain runs; resetting lastBarcodeLoading makes paging
                // start from the beginning.
                if (isGetAllBarcodesTask){break;}
                lastBarcodeLoading="";
                new getAllBarcodesCountTask().execute();
                flag=true;
                break;}
            // Recount and delivery check first fetch the document list, and the upload happens
            // after the user picks one; revaluation posts the scanned counts straight away.
            case R.id.action_Send:{
                if (documentMode.equals("Пересчет"))
                {new getInvListTask().execute();}
                else if (documentMode.equals("Переоценка"))
                {new postRevaluatedGoodsTask().execute();}
                else {
                new getDeliveryCheckListTask().execute();}
                flag=true;
                break;
            }
            case R.id.action_CancelLastGood:{
                // Removes only the newest scan; the rows below it are untouched.
                if (barcodeList.size()>0){
                    barcodeList.remove(0);
                }
                flag=true;
                break;}
            case R.id.action_SetGoodCount:{
                // диалог изменения количества последнего отсканированного товара
                if (barcodeList.size()>0){

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    final View view = inflater.inflate(R.layout.prompt, null);
                    alert.setView(view);
                    final EditText userInput = (EditText) view.findViewById(R.id.input_text);
                    userInput.setText(Integer.toString(barcodeList.get(0).count));
                    alert.setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Unparsable text becomes 0, and zero or negative values are
                                    // ignored, so typing abc or -3 leaves the count unchanged; the
                                    // size is rechecked because a scan or cancel can change the
                                    // list while the dialog is open.
                                    int newCount;
                                    try {
                                        newCount=Integer.parseInt(userInput.getText().toString());
                                    } catch (NumberFormatException e) {
                                        newCount=0;
                                    }
                                    if ((barcodeList.size()>0)&&(newCount>0))
                                    {
                                        barcodeList.get(0).count=newCount;
                                        updateViews();
                                    }
                                }
                            })
                            .setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }else{
                    sayErr("сейчас нельзя изменять количество");
                }

                flag=true;
                break;}
            // Sends a fixed sample label straight to the printer without contacting the server.
            case R.id.action_testPrint:
                //!! тестовая печать
                printZPL("^XA~TA000~JSN^LT0^MNW^MTD^PON^PMN^LH0,0^JMA^PR5,5~SD10^JUS^LRN^CI0^XZ\n" +
                        "^XA\n" +
                        "^MMT\n" +
                        "^PW400\n" +
                        "^LL0559\n" +
                        "^LS0\n" +
                        "^FT317,431^A@I,28,36,SWI000.FNT\n" +
                        "^FH\\\n" +
                        "^FH\\^CI17^F8^FDфффыыыввы^FS^CI0\n" +
                        "^FT284,182^A@I,28,36,SWI000.FNT\n" +
                        "^FH\\\n" +
                        "^FH\\^CI17^F8^FDззааавв" + "ычсмпа^FS^CI0\n" +
                        "^BY3,3,76^FT323,288^BCI,,Y,N\n" +
                        "^FD>;11225544^FS\n" +
                        "^PQ1,0,1,Y^XZ");
                break;
        }



        updateViews();
        if (flag) {return true;}

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses Long.parseLong, so a 12-digit code such as 123456789012 fits and counts as numeric;
     * only codes that fail this parse can become a printer address.
     */
    boolean tryParseInt(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Central handler for both scanner broadcasts and revaluation row taps; it ends with
     * updateViews so the counters follow every scan.
     */
    private void barcodeScanned(String currBarcodeL) {
        /*12-символьный код не из одних цифр задает новый адрес принтера,
         после чего код обрабатывается как штрихкод*/
        if ((currBarcodeL.length()==12)&&(tryParseInt(currBarcodeL) == false)){
            // Inserts a colon after every two characters, so A1B2C3D4E5F6 becomes
            // A1:B2:C3:D4:E5:F6; the code then continues through the normal barcode handling
            // below.
            printerMacAddress =currBarcodeL.substring(0, 2) + ":" +
                    currBarcodeL.substring(2, 4) + ":" +
                    currBarcodeL.substring(4, 6) + ":" +
                    currBarcodeL.substring(6, 8) + ":" +
                    currBarcodeL.substring(8, 10) + ":" +
                    currBarcodeL.substring(10, 12);
            playOk();
            sayAnything("Адрес принтера изменен на : "+printerMacAddress);
        }

        currBarcode=currBarcodeL;
        // Reset before matching so an unmatched scan leaves no item selected.
        goodsForRevaluationIndex=-1;

        if (documentMode.equals("Переоценка"))
        {
            // The first matching item wins; a null list, as before goods load, leaves the index at
            // -1.
            for (int i = 0;goodsForRevaluationList != null && i < goodsForRevaluationList.goods.size(); i++){
                if (currBarcode.equals(goodsForRevaluationList.goods.get(i).barCode)) {
                    goodsForRevaluationIndex=i;
                    break;
                }
            }
            if (goodsForRevaluationIndex>=0){
                goodsForRevaluationList.goods.get(goodsForRevaluationIndex).countScanned += 1;
                // Sizes other than these two print nothing but the scan is still counted.
                if (priceSize.equals("50*70")) {printZPL(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).ZPL);}
                if (priceSize.equals("43*25")) {printZPL(goodsForRevaluationList.goods.get(goodsForRevaluationIndex).ZPLsmall);}
                playOk();
            }else{
                sayErr("неверный ШК");
            }
        }else {
            // Each found scan prepends a new row with count 1, so scanning the same barcode twice
            // gives two rows rather than one row with count 2.
            barcodeInfo barcodeInfo =barcodesInfo.get(currBarcode);
            if (barcodeInfo !=null)
            {
                String barcode=currBarcode;
                String guid=barcodeInfo.guid;
                String good=barcodeInfo.good;
                String goodkind=barcodeInfo.goodkind;
                // Nulls become empty strings because saveScanList binds these values and calls
                // replace on them.
                if (guid==null) {guid="";}
                if (good==null) {good="";}
                if (goodkind==null) {goodkind="";}
                int count=1;
                barcodeList.add(0,new scanListItem(barcode,guid,count,good,goodkind));
                adapter.notifyDataSetChanged();
                barcodesListView.invalidate();
                barcodesListView.smoothScrollToPosition(0);
                playOk();
            }
            else {
                sayErr("штрихкод не найден");
            }
        }

        updateViews();
    }

    @Override
    public void onBackPressed() {
        // Two presses within 500 ms close the activity; a single press only records its time.
        if (back_pressed + 500 > System.currentTimeMillis())
            super.onBackPressed();
        else
            back_pressed = System.currentTimeMillis();
        goBack();
    }

    private  void goBack(){

    }

    /**
     * Schema version 1 with an empty onUpgrade; onCreate runs only when the database file is first
     * created.
     */
    class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // barcode is the primary key here, so INSERT OR REPLACE in the download tasks
            // overwrites an existing entry instead of duplicating it; scanlist and curr_val have
            // no key.
            db.execSQL("create table if not exists barcodes (" + "barcode text primary key," + "good text," + "goodkind text," + "guid text" + ");");
            db.execSQL("create table if not exists scanlist (" + "barcode text ," + "guid text ," + "count int,"+ "good text," + "goodkind text" + ");");
            db.execSQL("create table if not exists curr_val (" + "orderguid text," + "ordername text," + "myGUID text" + ");");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Server root and Basic authorization pair; loadSettings may override both from preferences.
     */
    String base_path ="http://203.0.113.10:82/sm.ut/hs/";
    String user_password ="USER:PASSWORD";

    /**
     * GETs the unit list; doInBackground turns any failure, including a status of 300 or more
     * rejected by BasicResponseHandler, into an empty string, which onPostExecute reports as a
     * connection error.
     */
    public class getUnitsListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "retail/getUnitsList");
                // Basic authorization header; NO_WRAP keeps the encoded value on one line, since a
                // line break would corrupt the header.
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpGet, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить список подразделений
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Получение списка отделов ошибка связи");}
            else
            {
                try {

                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        Type listType = new TypeToken<UnitsList>() {}.getType();
                        // Gson maps the body onto UnitsList, including its Error flag and ErrorDes
                        // text; a malformed body ends in the catch below.
                        unitsList = new Gson().fromJson(response, listType);
                        if (!unitsList.Error){
                            onStopActions();
                            playOk();
                            selectUnit();
                        }
                        else {sayErr(unitsList.ErrorDes+"/"+"Не получилось получить список подразделений");}
                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Получение списка подразделений ошибка обработки");
                }
            }

        }

    }//getUnitsListTask

    /**
     * POSTs the chosen unit's guid and replaces goodsForRevaluationList with the reply; it reads
     * unitItem on the worker thread, so selectUnit must have set it.
     */
    public class getGoodsForRevaluationTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/getGoodsForRevaluation");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                JSONObject json_doc = new JSONObject();
                json_doc.put("guid", unitItem.guid);
                ByteArrayEntity se = new ByteArrayEntity(json_doc.toString().getBytes("UTF-8"));
                httpPost.setEntity(se);
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpPost, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить список товаров
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Получение списка товаров к переоценке ошибка связи");}
            else
            {
                try {
                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        Type listType = new TypeToken<GoodsForRevaluationList>() {}.getType();
                        goodsForRevaluationList = new Gson().fromJson(response, listType);
                        //установим значения считанного к нулю
                        for (int i=0;i<goodsForRevaluationList.goods.size();i++){
                            goodsForRevaluationList.goods.get(i).countScanned=0;
                        }
                        if (!goodsForRevaluationList.Error){
                            onStopActions();
                            playOk();
                            changeDocumentModeRevaluation();
                        }
                        else {sayErr(goodsForRevaluationList.ErrorDes+"/"+"Не получилось получить товары к переоценке");}

                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Получение товаров к переоценке ошибка обработки");
                }
            }

        }

    }//getGoodsForRevaluationTask

    /**
     * Downloads the catalogue in pages of up to 5000 entries, each request asking for entries
     * after lastBarcodeLoading.
     */
    public class getAllBarcodesCountTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread before doInBackground starts, so the flag is
            // up before the menu can react again.
            isGetAllBarcodesTask = true;
        }

        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "getAllBarcodesCount");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                //формируем запрос для выгрузки списка ШК с последнего штрихкода
                JSONObject json_doc = new JSONObject();
                json_doc.put("barcode", lastBarcodeLoading);
                json_doc.put("count", 5000);

                ByteArrayEntity se = new ByteArrayEntity(json_doc.toString().getBytes("UTF-8"));
                httpPost.setEntity(se);
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpPost, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить очередную порцию штрихкодов
            super.onPostExecute(response);
            // Cleared at the start of the callback; execute() below calls the next page's
            // onPreExecute synchronously, so the flag is back on before this callback returns.
            isGetAllBarcodesTask = false;
            if (response.equals("")){sayErr("Загрузка базы штрихкодов ошибка связи");}
            else
            {
                try {
                    //шаг 1 достаем полученный список
                    Type listType = new TypeToken<ArrayList<barcodeInfo>>() {}.getType();
                    ArrayList<barcodeInfo> barcodeInfoList = new Gson().fromJson(response, listType);

                    //шаг 2. приемник
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Список заносим
                    db.beginTransactionNonExclusive();
                    try {
                        // Upserts the page without deleting anything, so entries the server no
                        // longer sends stay in the local catalogue.
                        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  barcodes  ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )");
                        for (int i = 0; i < barcodeInfoList.size(); i++) {
                            barcodeInfo binfo = barcodeInfoList.get(i);
                            String barcode = binfo.barcode;
                            String good = binfo.good;
                            String goodkind = binfo.goodkind;
                            String guid = binfo.guid;
                            good=good.replace("\'","");
                            goodkind=goodkind.replace("\'","");

                            stmt.bindString(1, barcode);
                            stmt.bindString(2, good);
                            stmt.bindString(3, goodkind);
                            stmt.bindString(4, guid);
                            stmt.execute();
                            stmt.clearBindings();

                            barcodesInfo.put(barcode,new barcodeInfo(barcode,good,goodkind,guid));
                            // The next request starts from the last barcode of this page.
                            lastBarcodeLoading=barcode;
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                    // An empty page ends the chain with a sound; otherwise the next page is
                    // requested, so 12000 entries served 5000 at a time take pages of 5000, 5000,
                    // 2000 and a final empty one.
                    if (barcodeInfoList.size()==0){
                        playOk();
                    }else{
                        new getAllBarcodesCountTask().execute();
                    }
                } catch (Exception e) {
                    sayErr("Загрузка базы штрихкодов ошибка обработки");
                }
            }
        }

    }//getAllBarcodesCountTask

    /**
     * Single-request alternative to the paged download that replaces the whole barcodes table.
     */
    public class getAllBarcodesTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            isGetAllBarcodesTask = true;
        }

        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "stock/getAllBarcodes");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpGet, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить всю базу штрихкодов
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Загрузка базы штрихкодов ошибка связи");}
            else
            {
                try {
                    //шаг 1 достаем полученный список
                    Type listType = new TypeToken<ArrayList<barcodeInfo>>() {}.getType();
                    ArrayList<barcodeInfo> barcodeInfoList = new Gson().fromJson(response, listType);

                    //шаг 2. приемник
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Список заносим
                    db.beginTransactionNonExclusive();
                    try {
                        // The delete and inserts share one transaction, so a failed insert rolls
                        // the table back to its previous contents, while entries already put into
                        // barcodesInfo stay there.
                        db.execSQL("delete from barcodes");
                        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO  barcodes  ( barcode, good, goodkind, guid ) VALUES ( ?, ? , ? ,? )");
                        for (int i = 0; i < barcodeInfoList.size(); i++) {
                            barcodeInfo binfo = barcodeInfoList.get(i);
                            String barcode = binfo.barcode;
                            String good = binfo.good;
                            String goodkind = binfo.goodkind;
                            String guid = binfo.guid;
                            good=good.replace("\'","");
                            goodkind=goodkind.replace("\'","");

                            stmt.bindString(1, barcode);
                            stmt.bindString(2, good);
                            stmt.bindString(3, goodkind);
                            stmt.bindString(4, guid);
                            stmt.execute();
                            stmt.clearBindings();
                            barcodesInfo.put(barcode,new barcodeInfo(barcode,good,goodkind,guid));
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        db.close();
                    }
                    playOk();
                } catch (Exception e) {
                    sayErr("Загрузка базы штрихкодов ошибка обработки");
                }
            }
            // Cleared only after the callback finishes, unlike the paged task.
            isGetAllBarcodesTask = false;
        }

    }//getAllBarcodesTask

    /**
     * Fetches recount documents, rebuilds orderList from the reply and opens selectOrder.
     */
    public class getInvListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "stock/getInvList");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpGet, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить список документов пересчета
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Загрузка списка приказов ошибка связи");}
            else
            {
                try {

                    //шаг 1 достаем полученный список
                    JSONArray localArray = new JSONArray(response);
                    orderList.clear();
                    //шаг 2. приемник
                    for (int i = 0; i < localArray.length(); i++) {
                        JSONObject obj = localArray.getJSONObject(i);
                        // A missing key in any element throws and ends in the processing error,
                        // leaving orderList with the entries read before it.
                        String myorderName = obj.getString("Представление");
                        String guid = obj.getString("xmlid");
                        String comment = obj.getString("Комментарий");
                        // The display name drops the document-type prefix and appends the comment,
                        // so Пересчет товаров X with comment Y becomes X / Y.
                        myorderName=myorderName.replace("Пересчет товаров ", "");
                        myorderName = myorderName + " / " + comment;
                        orderList.add( new orderListItem(myorderName,guid));
                    }
                    playOk();
                    selectOrder();
                } catch (Exception e) {
                    sayErr("Загрузка списка приказов ошибка обработки");
                }
            }

        }

    }//getInvListTask

    /**
     * Posts myGUID, orderguid and each scan row's guid and count; rows go one per scan, so
     * repeated scans of a barcode are sent as separate items.
     */
    public class postInvListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "stock/postInvList");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                JSONObject json_doc = new JSONObject();
                json_doc.put("Ид", myGUID);
                json_doc.put("Пересчет", orderguid);
                JSONArray json_items = new JSONArray();
                //шаг 2. Наполняемый
                for (int i = 0; i < barcodeList.size(); i++) {
                    scanListItem innerscanListItem = barcodeList.get(i);
                    JSONObject json_item = new JSONObject();
                    json_item.put("xmlid", innerscanListItem.guid);
                    json_item.put("Количество", innerscanListItem.count);
                    json_items.put(json_item);
                }
                json_doc.put("товары", json_items);

                ByteArrayEntity se = new ByteArrayEntity(json_doc.toString().getBytes("UTF-8"));
                httpPost.setEntity(se);
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpPost, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //результат передачи отсканированного
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Отсылка товаров ошибка связи");}
            else
            {
                try {
                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        JSONObject localobj = new JSONObject(response);
                        // Success is read from the boolean Ошибка field; on success the list is
                        // saved locally but not cleared.
                        if (!localobj.getBoolean("Ошибка")) {
                            onStopActions();
                            playOk();
                        }
                        else {sayErr(localobj.getString("ТекстОшибки")+"/"+"Не получилось передать отсканированное");}
                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }

        }

    }//postInvListTask

    /**
     * Same flow as getInvListTask against the delivery-check endpoint, stripping the Сверка
     * поставки prefix from names.
     */
    public class getDeliveryCheckListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(base_path + "stock/getDeliveryCheckList");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));

                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpGet, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //получить список документов сверки поставки
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Загрузка списка приказов ошибка связи");}
            else
            {
                try {
                    //шаг 1 достаем полученный список
                    JSONArray localArray = new JSONArray(response);
                    orderList.clear();
                    //шаг 2. приемник
                    for (int i = 0; i < localArray.length(); i++) {
                        JSONObject obj = localArray.getJSONObject(i);
                        String myorderName = obj.getString("Представление");
                        String guid = obj.getString("xmlid");
                        String comment = obj.getString("Комментарий");
                        myorderName=myorderName.replace("Сверка поставки ", "");
                        myorderName = myorderName + " / " + comment;
                        orderList.add( new orderListItem(myorderName,guid));
                    }
                    playOk();
                    selectOrder();
                } catch (Exception e) {
                    sayErr("Загрузка списка сверки поставки ошибка обработки");
                }
            }

        }

    }//getDeliveryCheckListTask

    /**
     * Same body and keys as postInvListTask, including the Пересчет key for the document id, sent
     * to the delivery-check endpoint.
     */
    public class postDeliveryCheckListTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "stock/postDeliveryCheckList");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                JSONObject json_doc = new JSONObject();
                json_doc.put("Ид", myGUID);
                json_doc.put("Пересчет", orderguid);
                JSONArray json_items = new JSONArray();
                //шаг 2. Наполняемый
                for (int i = 0; i < barcodeList.size(); i++) {
                    scanListItem innerscanListItem = barcodeList.get(i);
                    JSONObject json_item = new JSONObject();
                    json_item.put("xmlid", innerscanListItem.guid);
                    json_item.put("Количество", innerscanListItem.count);
                    json_items.put(json_item);
                }
                json_doc.put("товары", json_items);

                ByteArrayEntity se = new ByteArrayEntity(json_doc.toString().getBytes("UTF-8"));
                httpPost.setEntity(se);
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpPost, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //результат передачи отсканированного
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Отсылка товаров ошибка связи");}
            else
            {
                try {

                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        JSONObject localobj = new JSONObject(response);
                        if (!localobj.getBoolean("Ошибка")) {
                            onStopActions();
                            playOk();
                        }
                        else {sayErr(localobj.getString("ТекстОшибки")+"/"+"Не получилось передать отсканированное");}
                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }

        }

    }//postDeliveryCheckListTask

    /**
     * Posts the unit and only items with a nonzero countScanned, so three items scanned 2, 0 and 1
     * times send two entries; on success the goods list is reloaded, which resets every count to
     * 0.
     */
    public class postRevaluatedGoodsTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            String response = "";
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(base_path + "retail/postRevaluatedGoods");
                httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP));
                JSONObject json_doc = new JSONObject();
                json_doc.put("unitname", unitItem.name);
                json_doc.put("unitguid", unitItem.guid);
                JSONArray json_items = new JSONArray();
                for (int i = 0; i < goodsForRevaluationList.goods.size(); i++) {
                    GoodsForRevaluationItem goodsForRevaluationItem = goodsForRevaluationList.goods.get(i);
                    if (goodsForRevaluationItem.countScanned != 0) {
                        JSONObject json_item = new JSONObject();
                        json_item.put("barCode", goodsForRevaluationItem.barCode);
                        json_item.put("countScanned", goodsForRevaluationItem.countScanned);
                        json_items.put(json_item);
                    }
                }
                json_doc.put("goods", json_items);

                ByteArrayEntity se = new ByteArrayEntity(json_doc.toString().getBytes("UTF-8"));
                httpPost.setEntity(se);
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpPost, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            //результат отправки переоцененных товаров
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Отправка списка товаров к переоценке ошибка связи");}
            else
            {
                try {

                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        JSONObject localobj = new JSONObject(response);
                        // This reply uses English Error and ErrorDes keys, unlike the Russian keys
                        // of the stock endpoints.
                        if (!localobj.getBoolean("Error")) {
                            onStopActions();
                            playOk();
                            new getGoodsForRevaluationTask().execute();
                        }
                        else {sayErr(localobj.getString("ErrorDes")+"/"+"Не получилось отправить товары к переоценке");}
                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Получение товаров к переоценке ошибка обработки");
                }
            }

        }

    }//postRevaluatedGoodsTask

    //тестовый метод
    public class getTestZPLTask extends AsyncTask<String, Void, String> {
        /**
         * Fetches ready ZPL from its own fixed URL with its own authorization, independent of
         * base_path and user_password.
         */
        protected String doInBackground(String... params) {
            String response = "";
            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://203.0.113.20:85/dev1/hs/retail/getTestZPL");
                httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString("TEST_USER:TEST_PASSWORD".getBytes(), Base64.NO_WRAP));
                BasicResponseHandler handler = new BasicResponseHandler();
                response = httpClient.execute(httpGet, handler);
            } catch (Exception localWebServiceException) {
                response = "";
            }
            return response;
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response.equals("")){sayErr("Отсылка товаров ошибка связи");}
            else
            {
                try {

                    super.onPostExecute(response);
                    if (response.equals("")){sayErr("Ошибка связи");}
                    else
                    {
                        // The body is passed to the printer unchanged, so any non-empty response
                        // is printed as is.
                        printZPL(response);
                    }
                    updateViews();
                } catch (Exception e) {
                    sayErr("Отсылка товаров ошибка обработки");
                }
            }
        }
    }//getTestZPLTask

}
