/*
 * Ranks testers by how close each guess came to the measured result and shows the ranking in a
 * list. onCreate reads the member list from the intent, calculationRank builds a separate list of
 * GameResultDiff entries sorted by that gap, and initializeUI then gives both lists to
 * GameResultAdapter, so calculationRank has to run first. The restart button, and a start-test
 * status from the device, both lead to moveToGameActivity while connected. Unlike the earlier game
 * screens, a disconnect here does not leave; it disables the game button and hides the test-count
 * texts.
 */
package com.dalverio.afm.en.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalverio.afm.en.Manifest;
import com.dalverio.afm.en.R;
import com.dalverio.afm.en.adapter.GameResultAdapter;
import com.dalverio.afm.en.application.App;
import com.dalverio.afm.en.data.AFMGameMemberObject;
import com.dalverio.afm.en.data.AFMUtil;
import com.dalverio.afm.en.data.Consts;
import com.dalverio.afm.en.service.BluetoothLeService;
import com.melvidex.sunlib.view.BasicButton;
import com.melvidex.sunlib.view.BasicTextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GameResultActivity extends BaseActivity{

    /**
     * The caller puts the member list under this key, with each member's result value already
     * filled in.
     */
    public static final String INTENT_GAME_TESTER_RESULT_LIST = "intent_tester_result_list";

    private BasicTextView mTextTestNumber, mTextCalibrationReminder;
    private ListView mListviewResult;

    private GameResultAdapter mAdapterResult;
    private ArrayList<AFMGameMemberObject> mArrGameMember;
    /**
     * One entry per member, sorted by gap; each entry keeps the member's number because sorting
     * breaks the link to the member list's indexes.
     */
    private ArrayList<GameResultDiff> mArrResultRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_result);

        mArrGameMember = getIntent().getParcelableArrayListExtra(INTENT_GAME_TESTER_RESULT_LIST);
        // Must come before initializeUI, which builds the adapter from mArrResultRank.
        calculationRank();

        initializeUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the texts match the connection each time the screen comes
        // back to the front.
        updateTestNumber();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Manifest.permission.GATT_UPDATE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        moveToHomeActivity();
    }

    @Override
    protected void initializeUI() {
        super.initializeUI();

        // 하단 메뉴바
        ImageButton btnBottomGame = (ImageButton)findViewById(R.id.btn_bottom_menu_game);
        if(btnBottomGame != null) btnBottomGame.setSelected(true);


        BasicButton btnBack = (BasicButton)findViewById(R.id.btn_game_result_restart);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked at tap time: connected leads back into the game,
                // disconnected leads home.
                BluetoothLeService bleService
                        = ((App)getApplication()).getBLEService();
                if(bleService != null && bleService.isConnectionState()){
                    moveToGameActivity();
                }else{
                    moveToHomeActivity();
                }
            }
        });

        mTextTestNumber = (BasicTextView)findViewById(R.id.text_game_result_test_number);
        mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_game_result_calibration_reminder);

        mListviewResult = (ListView)findViewById(R.id.listview_game_result_list);
        mAdapterResult = new GameResultAdapter(this, mArrGameMember, mArrResultRank);
        mListviewResult.setAdapter(mAdapterResult);
    }

    private void updateTestNumber(){

        BluetoothLeService bleService
                = ((App)getApplication()).getBLEService();
        if(bleService != null && bleService.isConnectionState()){
            mTextTestNumber.setText(BluetoothLeService.mTestNumber);
            mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
            mTextTestNumber.setVisibility(View.VISIBLE);
            mTextCalibrationReminder.setVisibility(View.VISIBLE);
        }else{
            mTextTestNumber.setVisibility(View.GONE);
            mTextCalibrationReminder.setVisibility(View.GONE);
        }
    }

    private void calculationRank(){

        // Built fresh on each call, one entry per member in the member list's order.
        mArrResultRank = new ArrayList<GameResultDiff>();

        for (int i = 0; i < mArrGameMember.size(); i++) {
            AFMGameMemberObject result = mArrGameMember.get(i);
            GameResultDiff data = new GameResultDiff();

            data.number = result.getNumber();
            // Absolute gap between the guess and the result, at the three decimals the values
            // have. For example, a guess of 0.05 and a result of 0.08 give 0.03.
            data.diff = Math.round(Math.abs(result.getValue() - result.getResultValue()) * 1000) / 1000f;

            mArrResultRank.add(data);
        }

        // Sorted ascending, so the smallest gap comes first; Collections.sort is stable, so
        // members with equal gaps keep their list order.
        Collections.sort(mArrResultRank, mValueComparator);

        // equal differences share the same rank
        int nPreRank = 0;
        // Starts at -1.0f, which no absolute gap can equal, so the first entry always opens rank
        // 1.
        float fPreDiff = -1.0f;
        for (int i = 0; i < mArrResultRank.size(); i++) {
            GameResultDiff result = mArrResultRank.get(i);
            if(result.diff != fPreDiff){
                // A new gap takes its 1-based position as its rank, so ties skip ranks: gaps 0.01,
                // 0.03, 0.03 and 0.05 get ranks 1, 2, 2 and 4.
                nPreRank = i + 1;
                fPreDiff = result.diff;
            }
            result.rank = nPreRank;
        }
    }

    private static final Comparator<GameResultDiff> mValueComparator =
            new Comparator<GameResultDiff>() {

        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(GameResultDiff object1, GameResultDiff object2) {
            // Float.compare orders by numeric value, which gives the ascending order that the
            // ranking loop depends on.
            return Float.compare(object1.diff, object2.diff);
        }
    };

    /**
     * Holds one member's number, gap and rank; number and diff are set first, and rank is filled
     * in after sorting.
     */
    public class GameResultDiff {
        public int number;
        public float diff;
        public int rank;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A disconnect keeps this screen open but turns off the game button and hides the
                // test-count texts through updateTestNumber.
                enabledGameButton(false);
                updateTestNumber();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, 0);
                byte[] rawData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                AFMUtil.BluetoothData data = AFMUtil.checkDataResult(status, rawData);

                // Only the error status and the start-test status are acted on; a start-test
                // status leads back into the game only while the connection is up.
                if(data.status == Consts.BLE_STATUS_ERROR) {
                    showErrorDialog(data.error);
                }else if(data.status == Consts.BLE_STATUS_START_TEST){
                    BluetoothLeService bleService
                            = ((App)getApplication()).getBLEService();
                    if(bleService != null
                            && bleService.isConnectionState()){
                        moveToGameActivity();
                    }
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The filter covers only the disconnect and data-available actions, the two the receiver
        // handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
