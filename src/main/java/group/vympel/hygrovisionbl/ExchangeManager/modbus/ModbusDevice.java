/*
 * Turns a ModbusBase into a list of read packages and supplies the framing that Modbus requests
 * and replies share. The constructor runs UpdateRegMap once: it takes the values marked auto,
 * sorts them by byte offset, and groups neighbours without gaps into packages of at most 15 bytes.
 * outData and inData are frame buffers, 256 bytes by default, that subclasses fill. SetCrc16 and
 * CheckCrc16 use Crc16 to append or verify the checksum, low byte first.
 */
package group.vympel.hygrovisionbl.ExchangeManager.modbus;

import java.util.ArrayList;

public class ModbusDevice {

    public static final int Mb_Err_Ok = 0;
    public static final int Mb_Err_Exception_IllegalFunction = 0x01;
    public static final int Mb_Err_Exception_IllegalDataAddress = 0x02;
    public static final int Mb_Err_Exception_IllegalDataValue = 0x03;
    public static final int Mb_Err_Exception_SlaveDeviceFailure = 0x04;
    public static final int Mb_Err_Failure = 0x05;
    public static final int Mb_Err_Timeout = 0x06;
    public static final int Mb_Err_InvResp = 0x07;
    public static final int Mb_Err_Crc = 0x08;
    public static final int Mb_Err_Tx = 0x09;
    public static final int Mb_Err_Rx = 0x0A;
    public static final int Mb_Err_NotInit = 0x0B;
    public static final int Mb_Err_General = 0x0C;
    public static final int Mb_Err_Length = 0x0D;
    public static final int Mb_Err_Broadcast = 0x0E;
    public static final int Mb_Err_InvalidParameters = 0x0F;

    public static final int Mb_Err_Exception = 0x10;
    public static final int Mb_Err_EndOfFile = 0x11;
    public static final int Mb_Err_Exception2 = 0x12;

    public static final byte Mb_cmd_01_get_COs = 0x01;
    public static final byte Mb_cmd_02_get_DIs = 0x02;
    public static final byte Mb_cmd_03_get_HRs = 0x03;
    public static final byte Mb_cmd_04_get_IRs = 0x04;
    public static final byte Mb_cmd_05_set_CO = 0x05;
    public static final byte Mb_cmd_06_set_HR = 0x06;
    public static final byte Mb_cmd_07_Get_ExStat = 0x07;

    public static final byte Mb_cmd_15_set_COs = 0x0F;
    public static final byte Mb_cmd_16_set_HRs = 0x10;
    public static final byte Mb_cmd_21_wr_File = 0x15;
    public static final byte Mb_cmd_20_rd_File = 0x14;

    public static final int Mb_cmd_user = 0xff;

    public static final int Mb_usr_cmd_101 = 0x65;
    public static final int Mb_usr_cmd_100 = 0x64;

    /**
     * One read package: reg_ids holds value keys in ascending address order, start_adr is the byte
     * offset of the first value, and length is the total in bytes.
     */
    public class MbRegistersCut {
        public int[] reg_ids;
        long start_adr;
        int length;
    }

    /**
     * Built once by the constructor; values added to the base later are in no package, since
     * UpdateRegMap runs nowhere else.
     */
    protected ArrayList<MbRegistersCut> IR_reg_map;
    protected ModbusBase IRMbBase;

    private static final String TAG = "ModbusDevice";
    private static final int MAX_BUFFER_SIZE = 20;

    /**
     * Nothing in this class sets it, so only values with auto set reach the packages.
     */
    private boolean this_server = false;

    public bufData outData = new bufData();
    public bufData inData = new bufData();

    public class bufData {
        public byte[] data;
        public int bytes;

        public bufData() {
            this.data = new byte[256];
            this.bytes = 0;
        }

        /**
         * Wraps the given array as it is, with bytes left at 0, so the caller must set bytes
         * before CheckCrc16 will accept the buffer.
         */
        public bufData(byte[] data_) {
            this.data = data_;
        }
    }


    public ModbusDevice (ModbusBase irMbBase) {
        IRMbBase = irMbBase;
        IR_reg_map = new ArrayList<>();
        UpdateRegMap(irMbBase, IR_reg_map);
    }

    public int getSizeIrReqMap () {
        int res = 0;
        if (IR_reg_map != null) {
            res = IR_reg_map.size();
        }
        return res;
    }

    /**
     * Returns 0, not the 0xFFFF start value, when data is null, length is not positive, or length
     * exceeds the array. char serves as an unsigned 16-bit register, so right shifts bring in
     * zeros.
     */
    public static char Crc16 (byte[] data, int length)
    {
        /****************************************************************************
         * Modbus CRC-16 (polynomial 0xA001) over the first length bytes of data,   *
         * processed one byte per iteration                                         *
         ****************************************************************************/
        final char CRC_poly = 0xA001;
        char crc_sum = 0xFFFF ;
        char b, r, c;
        if (data == null || length <= 0 || length > data.length) {
            return 0;
        }
        for(int i = 0; i < length; i++)
            {
                // Casting a negative byte to char sign-extends it to 0xFFxx; the & 0xFF below
                // keeps only the byte.
                b = (char) data[i];
                crc_sum ^= (b & 0xFF);                              // Move byte into LS byte of crc...
                {
                    // The post-decrement test runs the body exactly 8 times.
                    for( b = 8; 0 < b--; )                          // Do once per bit...
                    {
                        r = (char) (crc_sum & (char) 0x0001);       // Save LS bit...
                        crc_sum >>= 1;                              // Rotate crc right by one bit...
                        if( r == 1 )                                // If LS bit was set...
                            crc_sum ^= CRC_poly;                    // Then exclusive OR crc with constant...
                    }
                }       // for()
            }
        return (crc_sum);                                           // and return it...
    }


    /**
     * Accepts only 1 to data.length - 3 bytes; otherwise it returns false and leaves the buffer as
     * it was. On success bytes grows by 2.
     */
    public static boolean SetCrc16 (bufData inData) {
        if ((inData == null) || (inData.bytes <= 0) || (inData.bytes >= inData.data.length - 2)) {
            return false;
        }

        char crc16 = Crc16(inData.data, inData.bytes);
        inData.data[inData.bytes] = (byte) (crc16 & 0x00FF);
        inData.data[inData.bytes + 1] = (byte) ((crc16 >> 8) & 0x00FF);
        inData.bytes += 2;

        return true;
    }

    /**
     * Needs at least 4 and at most data.length bytes. The CRC of all bytes but the last two must
     * equal those two, low byte first.
     */
    public static boolean CheckCrc16 (bufData inbuf) {
        
        if (inbuf == null || inbuf.bytes <= 3 || inbuf.bytes > inbuf.data.length ) {
            return false;
        }
        boolean res = true;
        char crc = Crc16(inbuf.data, inbuf.bytes - 2);
        if (inbuf.data [inbuf.bytes - 2] != (byte) (crc & 0x00FF)) {
            res = false;
        } else if (inbuf.data [inbuf.bytes - 1] != (byte) ((crc >> 8) & 0x00FF)) {
            res = false;
        }
        return res;
    }


    private void UpdateRegMap (ModbusBase irModbusBase, ArrayList<MbRegistersCut> IR_reg_map_) {
        if ((irModbusBase == null) || (IR_reg_map_ == null)) {
            return;
        }

        // size starts as the count of all values and drops by one for each value skipped, ending
        // as the number of filled entries in ids and regs_size_map.
        int size = irModbusBase.value_map.size();
        int [][] regs_size_map = new int [size][2];
        int[] ids = new int[size];

        // With fewer than two values no package is built, so a base that holds a single value is
        // never requested.
        if (size < 2) return;

        // 1. проходим по всем регистрам, разделяем, что нужно (а что не нужно) запрашивать

        IR_reg_map_.clear();

        int k = 0;

        for (int i = 0; i < irModbusBase.value_map.size(); i++) {
            ModbusBase.MbValue tmp = irModbusBase.value_map.get(irModbusBase.value_map.keyAt(i));
            if ((tmp.auto)||(this_server)) {
                //заполняем мап для сортировки ИД регистров
                ids[k] = tmp.id_num;
                regs_size_map[k][0] = tmp.adr;
                regs_size_map[k][1] = tmp.value_size;
                k++;
            } else {
                size -= 1;
            }
        }

        // With no value to request the map stays empty.
        if (size == 0) return;

        // 2. сортируем регистры по возрастанию адреса

        for (int i =  0; i < size; i++) {
            // Exchange sort on address: each pass moves the smallest remaining address to position
            // i. The size and id are swapped along with it so the three arrays stay aligned.
            int j = i + 1;
            while (j < size) {
                if (regs_size_map[j][0] < regs_size_map[i][0]) {

                    int tmp_adr = regs_size_map[i][0];
                    regs_size_map[i][0] = regs_size_map[j][0];
                    regs_size_map[j][0] = tmp_adr;

                    int tmp_size = regs_size_map[i][1];
                    regs_size_map[i][1] = regs_size_map[j][1];
                    regs_size_map[j][1] = tmp_size;

                    int tmp_id = ids[i];
                    ids[i] = ids[j];
                    ids[j] = tmp_id;
                }
                j++;
            }
        }

        // 3. формируем мап адрес-длина для запроса по модбус

        int tmp_counter = regs_size_map[0][1];
        // i marks the first entry of the open package, and tmp_counter holds its bytes so far.
        int i = 0;
        int j;
        for (j = 1; j < size ; j++) {
            // An entry joins the open package only if it starts exactly where the package ends and
            // the total stays within 15 bytes; a gap, an overlap or an overflow closes the
            // package. For offsets 0, 4, 8 and 12 of 4 bytes each, the first three join to 12
            // bytes and the fourth would make 16. The packages are then start 0 length 12 and
            // start 12 length 4.
            if ((regs_size_map[j][0] == (regs_size_map[i][0] + tmp_counter)) && (tmp_counter + regs_size_map[j][1]) <= 15) {
                tmp_counter += regs_size_map[j][1];
            } else {
                MbRegistersCut mb_map_Data = new MbRegistersCut();
                mb_map_Data.reg_ids = new int[j - i];
                mb_map_Data.start_adr = regs_size_map[i][0];
                mb_map_Data.length = tmp_counter;
                for (int h = i; h < j; h++) {
                    mb_map_Data.reg_ids[h-i] = ids[h];
                }
                IR_reg_map_.add(mb_map_Data);
                tmp_counter = regs_size_map[j][1];
                i = j;
            }
        }

        // The open package is always added after the loop, so every run that gets here ends with
        // at least one package.
        MbRegistersCut mb_map_Data = new MbRegistersCut();
        mb_map_Data.reg_ids = new int[j - i];
        mb_map_Data.start_adr = regs_size_map[i][0];
        mb_map_Data.length = tmp_counter;
        for (int h = i; h < j; h++) {
            mb_map_Data.reg_ids[h-i] = ids[h];
        }
        IR_reg_map_.add(mb_map_Data);
    }
}
