/*
 * Screen for editing the Modbus settings and which of twelve values are shown. The starting
 * numbers arrive as Intent extras keyed by the MbParams names and are put into the edit fields in
 * onStart; the check boxes are set from the saved visibility string. OK parses the four numbers,
 * passes them to the MbParams setters, saves the check boxes as a semicolon-separated 0/1 string,
 * updates the device data flags and closes with RESULT_OK. Cancel closes with RESULT_CANCELED and
 * saves nothing.
 */
package group.vympel.hygrovisionbl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingsDialog extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG = "SettingsDialog";

    private Button ButtonOk;
    private Button ButtonCancel;

    /**
     * Working copies of the four numbers; they hold the Intent values until OK parses the edit
     * fields into them.
     */
    private int     mb_adr;
    private int     rop;
    private int     timeout;
    private int     btimeout;

    private EditText  editTextMbAdr;
    private EditText  editTextRop;
    private EditText  editTextTimeout;
    private EditText  editTextTimeoutB;


    private CheckBox  checkBoxDpw;
    private CheckBox  checkBoxDpch;
    private CheckBox  checkBoxZavNum;
    private CheckBox  checkBoxDev;
    private CheckBox  checkBoxGps;
    private CheckBox  checkBoxErr;

    private CheckBox  checkBoxTb;
    private CheckBox  checkBoxTs;
    private CheckBox  checkBoxUw;
    private CheckBox  checkBoxUch;

    private CheckBox  checkBoxVel;
    private CheckBox  checkBoxP;

    //список всех CheckBox которые используются в данном окне (Настройки)
    private ArrayList<CheckBox> mCheckboks;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dialog);

        final Intent intent = getIntent();

        // Missing extras fall back to the same defaults as the ini file.
        mb_adr = intent.getIntExtra(MbParams.MB_ADR, 1);
        rop = intent.getIntExtra(MbParams.ROP, 1000);
        timeout = intent.getIntExtra(MbParams.TIMEOUT, 1000);
        btimeout = intent.getIntExtra(MbParams.TIMEOUT_B, 200);

        ButtonOk = findViewById(R.id.buttonOk);
        ButtonOk.setOnClickListener(this);
        ButtonCancel = findViewById(R.id.buttonCancel);
        ButtonCancel.setOnClickListener(this);

        //Заполняем список CheckBox
        mCheckboks = new ArrayList<>();

        editTextMbAdr = findViewById(R.id.editTextMbAdr);
        editTextRop = findViewById(R.id.editTextRop);
        editTextTimeout = findViewById(R.id.editTextTimeout);
        editTextTimeoutB = findViewById(R.id.editTextTimeoutByte);

        // The order of the adds fixes each box's position in the saved string, so a box added here
        // also needs a thirteenth flag in the pattern checked by ProgramParametersAndState; ss_ts
        // goes in before ss_tb.
        checkBoxDpw = findViewById(R.id.ss_dpw);
        mCheckboks.add(checkBoxDpw);
        checkBoxDpch = findViewById(R.id.ss_dph);
        mCheckboks.add(checkBoxDpch);
        checkBoxZavNum = findViewById(R.id.ss_zav_num);
        mCheckboks.add(checkBoxZavNum);
        checkBoxDev = findViewById(R.id.ss_device);
        mCheckboks.add(checkBoxDev);
        checkBoxGps = findViewById(R.id.ss_gps);
        mCheckboks.add(checkBoxGps);
        checkBoxErr = findViewById(R.id.ss_err);
        mCheckboks.add(checkBoxErr);
        checkBoxTs = findViewById(R.id.ss_ts);
        mCheckboks.add(checkBoxTs);
        checkBoxTb = findViewById(R.id.ss_tb);
        mCheckboks.add(checkBoxTb);
        checkBoxUw = findViewById(R.id.ss_uw);
        mCheckboks.add(checkBoxUw);
        checkBoxUch = findViewById(R.id.ss_uch);
        mCheckboks.add(checkBoxUch);
        checkBoxVel = findViewById(R.id.ss_velocity);
        mCheckboks.add(checkBoxVel);
        checkBoxP = findViewById(R.id.ss_p);
        mCheckboks.add(checkBoxP);

        //Устанавливаем значения в CheckBox в соответствие с теми что лежат в ini файле
        String[] strVisible = App.getPrStManager().getSubVarVis().split(";");

        // A saved string with a different count of items leaves every box as the layout set it.
        if (strVisible.length == mCheckboks.size())
            for (int i = 0; i < strVisible.length; i++)
                mCheckboks.get(i).setChecked(strVisible[i].equals("1"));
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start and refills the fields from the working copies, so numbers parsed
        // before a failed OK reappear here.
        editTextMbAdr.setText(String.valueOf(mb_adr));
        editTextTimeout.setText(String.valueOf(timeout));
        editTextRop.setText(String.valueOf(rop));
        editTextTimeoutB.setText(String.valueOf(btimeout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonCancel:
            {
                setResult(RESULT_CANCELED);
                finish();
                break;
            }

            case R.id.buttonOk:
            {
                ProgramParametersAndState prStManager = App.getPrStManager();

                try
                {
                    // Empty or non-numeric text throws NumberFormatException; numbers parsed
                    // before the bad one stay in the working copies, nothing is saved, and the
                    // screen stays open.
                    rop = Integer.valueOf(editTextRop.getText().toString());
                    mb_adr = Integer.valueOf(editTextMbAdr.getText().toString());
                    timeout = Integer.valueOf(editTextTimeout.getText().toString());
                    btimeout = Integer.valueOf(editTextTimeoutB.getText().toString());
                }
                catch (NumberFormatException nEx)
                { Toast.makeText(this, nEx.getMessage(), Toast.LENGTH_LONG).show(); return; }

                if (prStManager != null)
                {
                    // The setters drop out-of-range values silently, e.g. address 300 keeps the
                    // previous address, yet the screen still closes with RESULT_OK.
                    prStManager.pMbParams.setMbAdr(mb_adr);
                    prStManager.pMbParams.setTimeout(timeout);
                    prStManager.pMbParams.setRop(rop);
                    prStManager.pMbParams.setTimeoutB(btimeout);

                    StringBuilder strVarVis = new StringBuilder();

                    // One flag per box in list order, with ";" between flags but not after the
                    // last; all boxes checked gives twelve ones joined by semicolons.
                    for (int i = 0; i < mCheckboks.size(); i++)
                    {
                        if (mCheckboks.get(i).isChecked())
                            strVarVis.append("1");
                        else
                            strVarVis.append("0");

                        if (i != mCheckboks.size() - 1)
                            strVarVis.append(";");
                    }

                    // A failed format check only shows a toast; the Modbus values above are
                    // already saved and the screen still closes.
                    try
                    { prStManager.setSubVarVis(strVarVis.toString()); }
                    catch (IllegalArgumentException iEx)
                    {   Toast.makeText(this, iEx.getMessage(), Toast.LENGTH_LONG).show(); }
                }

                //Обновляем состояние "показать или нет" следующих параметров
                App.getDeviceData().changeSubFlag("ttr_w", checkBoxDpw.isChecked());
                // These flags are set whether or not the save above ran, so with prStManager null
                // they change while nothing is stored.
                App.getDeviceData().changeSubFlag("ttr_u", checkBoxDpch.isChecked());
                App.getDeviceData().changeSubFlag("zav_num", checkBoxZavNum.isChecked());
                App.getDeviceData().changeSubFlag("device", checkBoxDev.isChecked());
                App.getDeviceData().changeSubFlag("gps", checkBoxGps.isChecked());
                App.getDeviceData().changeSubFlag("err", checkBoxErr.isChecked());
                App.getDeviceData().changeSubFlag("temperature_sensor", checkBoxTs.isChecked());
                App.getDeviceData().changeSubFlag("Tb", checkBoxTb.isChecked());
                App.getDeviceData().changeSubFlag("u_water", checkBoxUw.isChecked());
                App.getDeviceData().changeSubFlag("u_hc", checkBoxUch.isChecked());
                App.getDeviceData().changeSubFlag("velocity", checkBoxVel.isChecked());
                App.getDeviceData().changeSubFlag("p", checkBoxP.isChecked());

                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }
}
