/*
 * Polls a Modbus device for the input registers described by a ModbusBase, one package at a time.
 * CreateNextIrReqPackage steps round-robin through the packages that ModbusDevice built and writes
 * a function 04 request into outData. The caller sends it and fills inData with the reply;
 * ParseInData checks the address and CRC, and ParseInIRData copies the data bytes into the values
 * of that same package. nextReqPackageIdx is the state these calls share, so a reply must be
 * parsed before the next request is built.
 */
package group.vympel.hygrovisionbl.ExchangeManager.modbus;

import android.util.Log;

public class ModbusClient extends ModbusDevice {

    private static final String TAG = "ModbusClient";
    /**
     * While this is -1, ParseInIRData rejects replies and getValuesInLastReqPackage throws.
     */
    private int nextReqPackageIdx = -1;
    private ClientParams mClientParams = new ClientParams();
    public MbClientStatistic mbClientStatistic = new MbClientStatistic();

    private static final String DATA_PACKET = "tf";

    public ModbusClient(ModbusBase mbBase) {
        super(mbBase);
    }

    /**
     * Of these fields, this class itself reads only mbAdr.
     */
    public static class ClientParams {
        public int mbAdr;
        public long rop;
        public long timeout;
        public long timeout_b;

        public ClientParams() {
            this.mbAdr = 100;
            this.rop = 200;
            this.timeout = 400;
            this.timeout_b = 100;
        }

        public ClientParams(int mbAdr, long rop, long timeout, long timeout_b) {
            this.mbAdr = mbAdr;
            this.rop = rop;
            this.timeout = timeout;
            this.timeout_b = timeout_b;
        }
    }

    public static class MbClientStatistic {
        public int mbRx;
        public int mbTx;

        public MbClientStatistic () {
            this.mbRx = 0;
            this.mbTx = 0;
        }
    }

    /**
     * Any address outside 1..255 falls back to 1, so 0 and values that do not fit in a byte are
     * never sent.
     */
    public void setMbAdr (int mbModbusAdr) {
        mClientParams.mbAdr = mbModbusAdr;
        if ((mClientParams.mbAdr <= 0) || (mClientParams.mbAdr > 255)) {
            mClientParams.mbAdr = 1;
        }
    }

    /**
     * Zero and negative values are ignored and the previous setting is kept; setTimeout does the
     * same.
     */
    public void setRop (final long newRopValue) {
        if (newRopValue > 0) {
            mClientParams.rop = newRopValue;
        }
    }

    public void setTimeout (final long newTimeoutValue) {
        if (newTimeoutValue > 0) {
            mClientParams.timeout = newTimeoutValue;
        }
    }

    /**
     * Keeps the given object, not a copy, and does not check its mbAdr the way setMbAdr does; null
     * is ignored.
     */
    public void setClientParams (ClientParams newClientParams) {
        if (newClientParams != null) {
            mClientParams = newClientParams;
        }
    }

    public ClientParams getClientParams () {
        return mClientParams;
    }

    public  int ParseInData() {
        /* Используется при ожидании ответа
         * Возвращает Mb_Err_Ok или Err
         * записывает значения в value_map класса ModbusBase
         */
        int rc;
        // An empty buffer, or a frame for another address, is reported as a timeout. Any function
        // code other than 04, including exception replies, stays Mb_Err_InvResp. The address byte
        // is read unsigned, as setMbAdr allows up to 255.
        if (inData.bytes > 0 && (inData.data[0] & 0xFF) == mClientParams.mbAdr) {
            rc = Mb_Err_InvResp;
            if (CheckCrc16(inData)) {
                switch (inData.data[1]) {
                    case Mb_cmd_04_get_IRs:
                        rc = ParseInIRData();
                        break;
                    default:
                        break;
                }
            } else {
                rc = Mb_Err_Crc;
            }
        } else{
            rc = Mb_Err_Timeout;
        }

        if (rc != Mb_Err_Ok) {
            Log.d(TAG, "parse res =" + rc);
            Log.d(TAG, "TX: ");
            logBuf(outData.data, outData.bytes);
            Log.d(TAG, "RX: ");
            logBuf(inData.data, inData.data.length);
        }
        return rc;
    }



    /**
     * Returns id and text pairs for the current package in ascending address order: for keys a and
     * b it gives {id(a), value(a), id(b), value(b)}.
     */
    public String[] getValuesInLastReqPackage () {
        String[] res = new String[IR_reg_map.get(nextReqPackageIdx).reg_ids.length * 2];
        int i = 0;
        for (int reg_id : IR_reg_map.get(nextReqPackageIdx).reg_ids) {
            res[i] = IRMbBase.getValueIdS (reg_id);
            res[i + 1] = IRMbBase.getValueS (reg_id);
            i += 2;
        }
        return res;
    }

    /**
     * Expects a reply laid out as address, function, byte count, data and two CRC bytes. The data
     * therefore starts at index 3, and the array must hold exactly the package length plus 5. The
     * byte count itself is not compared.
     */
    private int ParseInIRData() {
        int buf_idx = 3;    //индекс в buf.
        //проверить на правильность количества регистров
        if (nextReqPackageIdx < 0 || (IR_reg_map.size() <= 0)
                || (nextReqPackageIdx >= IR_reg_map.size())
                || (IR_reg_map.get(nextReqPackageIdx).length != (inData.data.length - 5))) {
            return Mb_Err_InvResp;
        }
        int[] tmp_reg_ids = IR_reg_map.get(nextReqPackageIdx).reg_ids;
        // Values come in the ascending address order UpdateRegMap gave them, and each takes the
        // next value_size bytes. For a uint16 at offset 0 and a float at offset 2, data[3..4] goes
        // into the uint16's value[2..3] and data[5..8] fills the float's value[0..3].
        for (int id : tmp_reg_ids) {
            int tmp_value_size = IRMbBase.value_map.get(id).value_size;
            int tmp_reg_size = IRMbBase.value_map.get(id).value.length;
            for (int i = 0; i < tmp_value_size; i++) {
                if (buf_idx < inData.data.length) {
                    IRMbBase.value_map.get(id).value[tmp_reg_size - tmp_value_size + i] = inData.data[buf_idx];
                    buf_idx++;
                } else {
                    return Mb_Err_InvResp;
                }
            }
        }

        return Mb_Err_Ok;
    }

    /**
     * With an empty map nothing is written, and outData keeps its previous frame.
     */
    public void CreateNextIrReqPackage() {
        /*Выбирает следующий диапазон Input регистров из IR_reg_map и создает соотвествующий пакет для
        запроса тому устройству, которое назначено через mClientParams*/

        if ((IRMbBase == null) || (IR_reg_map == null)) {
            return;
        }
        if (IR_reg_map.size() > 0) {
            nextReqPackageIdx++;
            if (nextReqPackageIdx >= IR_reg_map.size()) nextReqPackageIdx = 0;
            // Package offset and length are in bytes, and halving them gives registers: start_adr
            // 20 with length 6 asks for 3 registers from register 10.
            long regNumbers = (IR_reg_map.get(nextReqPackageIdx).length / 2); //total Num of Regs
            long startAddr = (IR_reg_map.get(nextReqPackageIdx).start_adr / 2);

            // The frame is the address, function 04, and start and count high byte first; SetCrc16
            // then appends the CRC to make 8 bytes.
            outData.data[0] = (byte) mClientParams.mbAdr;
            outData.data[1] = Mb_cmd_04_get_IRs;
            outData.data[2] = (byte) ((startAddr >> 8) & 0xFF);
            outData.data[3] = (byte) ((startAddr) & 0xFF);
            outData.data[4] = (byte) ((regNumbers >> 8) & 0xFF);
            outData.data[5] = (byte) ((regNumbers) & 0xFF);
            outData.bytes = 6;
            SetCrc16(outData);
        }
    }

    public ModbusBase getIrMbBase () {
        return IRMbBase;
    }

    public void LogClientInfo() {
        String s = "";
        Log.d(TAG, "modbus adr: " + mClientParams.mbAdr + "\n");
        Log.d(TAG,"value map size: " + IRMbBase.value_map.size() + "\n");
        for (int i = 0; i < IRMbBase.value_map.size(); i++) {
            ModbusBase.MbValue tmp = IRMbBase.value_map.get(IRMbBase.value_map.keyAt(i));
            Log.d(TAG, "Value map, key: " + tmp.id + " adr: " + tmp.adr + " type: " + tmp.reg_type + " size: " + tmp.value_size + "\n");
        }
        if (IR_reg_map != null) { Log.d(TAG,"IR_reg_map size: " + IR_reg_map.size() + "\n"); }
        for (int i = 0; i < getSizeIrReqMap(); i++) {
            s = "";
            for (int k = 0; k < IR_reg_map.get(i).reg_ids.length; k++) {
                s += IR_reg_map.get(i).reg_ids[k] + " ";
            }
            Log.d(TAG,"IR_reg_map len: " + IR_reg_map.get(i).length + "\n");
            Log.d(TAG, "IR_reg_map reg ids: " + s + "\n");
            Log.d(TAG,"IR_reg_map start adr: " + IR_reg_map.get(i).start_adr + "\n");
        }
    }

    public void LogMbValues() {
        if (nextReqPackageIdx >= 0 && (getSizeIrReqMap() > 0) && (nextReqPackageIdx < IR_reg_map.size())) {
            for (int id : IR_reg_map.get(nextReqPackageIdx).reg_ids) {
                Log.d(TAG, " ids: " + id + " ||| value" + IRMbBase.getValueS(id) + "\n");
            }
        }
    }

    /**
     * bytes is capped at the array length; bytes print as signed decimals, so 0xFF shows as -1.
     */
    public void logBuf(byte[] buf, int bytes) {

        String s = "";
        if (buf!= null && bytes > 0) {
            if (bytes > buf.length) bytes = buf.length;
            for (int i = 0; i < bytes; i++) {
                s += String.valueOf(buf[i]) + " ";
            }
            Log.d(TAG, s);
        }
    }
}
