/*
 * Loads four Modbus link settings from an ini file or from arguments: the device address, "rop", a
 * timeout and a byte timeout. It forces each into an allowed range and hands all four to
 * ModbusClient as one ClientParams object. The file-backed constructor writes the cleaned values
 * straight back to the file, and each setter writes its value there too, so file and fields stay
 * in step. The second constructor has no file, so its setters only change the fields.
 */
package group.vympel.hygrovisionbl;

import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusClient;

public class MbParams
{
    public static final String MB_ADR                 = "address";
    public static final String ROP                    = "rop";
    public static final String TIMEOUT                = "timeout";
    public static final String TIMEOUT_B              = "timeout_b";

    /**
     * IniManager receives this as the initial file content; its keys are the public constants
     * above, which SettingsDialog also uses as Intent extra names.
     */
    private static final String MB_SETTINGS_INI_DEFAULT = TIMEOUT_B + "=200\n"
                                                        + MB_ADR    + "=1\n"
                                                        + ROP       + "=1000\n"
                                                        + TIMEOUT   + "=1000";

    private int Rop;
    private int MbAdr;
    private int Timeout;
    private int Timeout_b;
    private IniManager mMbIni;

    public MbParams(String settings_path)
    {
        mMbIni = new IniManager(settings_path, MB_SETTINGS_INI_DEFAULT, 0);

        // A value that is not a number falls back to a constant that differs from the default
        // string here: for example "rop=abc" gives 200, not 1000, and 200 then passes the range
        // checks and is stored.
        try
        { Rop = Integer.valueOf(mMbIni.getParam(ROP, "1000")); }
        catch (NumberFormatException nEx)
        { Rop = 200; }

        try
        { MbAdr = Integer.valueOf(mMbIni.getParam(MB_ADR, "1")); }
        catch (NumberFormatException nEx)
        { MbAdr = 100; }

        try
        { Timeout = Integer.valueOf(mMbIni.getParam(TIMEOUT, "1000")); }
        catch (NumberFormatException nEx)
        { Timeout = 400; }

        try
        { Timeout_b = Integer.valueOf(mMbIni.getParam(TIMEOUT_B, "200")); }
        catch (NumberFormatException nEx)
        { Timeout_b = 100; }

        // Range rules shared with the other constructor and the setters: rop at least 0, address 1
        // to 255, both timeouts at least 10; e.g. address 0 becomes 1 and timeout 5 becomes 1000.
        if (Rop < 0) Rop = 1000;
        if (MbAdr < 1 || MbAdr > 255) MbAdr = 1;
        if (Timeout < 10) Timeout = 1000;
        if (Timeout_b < 10) Timeout_b = 100;

        // Writing back here replaces any unreadable or out-of-range text in the file with the
        // value actually in use.
        mMbIni.storeParam(ROP,       String.valueOf(Rop));
        mMbIni.storeParam(MB_ADR,    String.valueOf(MbAdr));
        mMbIni.storeParam(TIMEOUT,   String.valueOf(Timeout));
        mMbIni.storeParam(TIMEOUT_B, String.valueOf(Timeout_b));
    }

    public MbParams(int rop, int mb_adr, int timeout, int timeout_b)
    {
        Rop = rop;
        MbAdr = mb_adr;
        Timeout = timeout;
        Timeout_b = timeout_b;

        if (Rop < 0) Rop = 1000;
        if (MbAdr < 1 || MbAdr > 255) MbAdr = 1;
        if (Timeout < 10) Timeout = 1000;
        if (Timeout_b < 10) Timeout_b = 100;
    }

    public ModbusClient.ClientParams getMbClParams()
    { return new ModbusClient.ClientParams(MbAdr, Rop, Timeout, Timeout_b); }

    public int getRop()     { return Rop; }
    public int getMbAdr()   { return MbAdr; }
    public int getTimeout() { return Timeout; }
    public int getTimeoutB(){ return Timeout_b; }

    public void setRop(int Rop)
    {
        // An out-of-range value is dropped without an error and the old one stays; the other three
        // setters follow the same rule.
        if (Rop >= 0)
        {
            this.Rop = Rop;
            // mMbIni is null only for objects built from plain numbers, whose values are never
            // persisted.
            if (mMbIni != null)
                mMbIni.storeParam(ROP, String.valueOf(this.Rop));
        }
    }

    public void setMbAdr(int MbAdr)
    {
        if (MbAdr > 0 && MbAdr < 256)
        {
            this.MbAdr = MbAdr;
            if (mMbIni != null)
                mMbIni.storeParam(MB_ADR, String.valueOf(this.MbAdr));
        }
    }

    public void setTimeout(int Timeout)
    {
        if (Timeout >= 10)
        {
            this.Timeout = Timeout;
            if (mMbIni != null)
                mMbIni.storeParam(TIMEOUT, String.valueOf(this.Timeout));
        }
    }

    public void setTimeoutB(int Timeout)
    {
        if (Timeout >= 10)
        {
            this.Timeout_b = Timeout;
            if (mMbIni != null)
                mMbIni.storeParam(TIMEOUT_B, String.valueOf(this.Timeout_b));
        }
    }
}
