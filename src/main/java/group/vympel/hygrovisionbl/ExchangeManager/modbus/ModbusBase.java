/*
 * Holds a table of typed Modbus values, each an MbValue keyed in value_map by a running number
 * that the instance hands out as values are created. The table is filled through the addValue
 * methods or, by the XML constructor, from the "tag" elements of a config file or of the bundled
 * mb_base resource. Each value keeps its wire size in bytes and a byte offset equal to twice its
 * register address. A request builder reads these to plan reads, and a reply parser writes
 * received bytes into the tail of each value's storage, which getValueS turns back into text.
 */
package group.vympel.hygrovisionbl.ExchangeManager.modbus;

import android.util.Log;
import android.util.SparseArray;

import group.vympel.hygrovisionbl.App;
import group.vympel.hygrovisionbl.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ModbusBase {

    /**
     * Type codes returned by GetRegType; 0 means an unknown type and gives a value with no storage
     * and a wire size of 0.
     */
    public static final int Mb_reg_uint16 = 1;
    public static final int Mb_reg_uint32 = 2;
    public static final int Mb_reg_int16 = 3;
    public static final int Mb_reg_int32 = 4;
    public static final int Mb_reg_float = 5;
    public static final int Mb_reg_double = 6;
    public static final int Mb_reg_discrete = 7;
    public static final int Mb_reg_dt97 = 8;

    /**
     * Next key to hand out: every MbValue built on this instance takes the current count and
     * increments it. clear does not reset it, so keys keep rising after a clear.
     */
    private int reg_nums = 0;

    private static final String TAG = "ModbusBase";

    /**
     * Keyed by MbValue.id_num, not by the string id, so two values with the same id string can sit
     * side by side.
     */
    public SparseArray<MbValue> value_map = new SparseArray<>();

    /**
     * As an inner class it draws its key from the enclosing instance's counter, so it can only be
     * created with a ModbusBase.
     */
    public class MbValue {		//Mb значение

        public static final int FLOAT_2_DECIMALS = 1;
        public boolean auto;
        /**
         * Sized by GetStorageValueSize, which can exceed the wire size: received bytes fill the
         * tail and the leading bytes stay zero, which widens uint16 and uint32 to non-negative int
         * and long.
         */
        public byte[] value;
        public int adr;             //адрес модбасовского регистра
        public int sub_adr;         //номер бита для oстальных, если применимо
        public int value_size;      //размер значения
        public int reg_type;
        public String description;
        public String ed_izm;
        public String id;
        public int id_num;
        /**
         * Bit FLOAT_2_DECIMALS asks for two-decimal text, but getValueS passes that bit itself
         * instead of reading this field.
         */
        public int flags;           //какое-то представление

        /**
         * Each constructor calls this once; it fixes the value's key in value_map.
         */
        void setId_num() {
            this.id_num = reg_nums;
            reg_nums++;
        }

        MbValue (String valueId, int valueSize, int valueAdr, int regType) {
            id = valueId;
            value = new byte[GetStorageValueSize(regType)];
            adr = valueAdr;
            sub_adr = 0;
            reg_type = regType;
            this.auto = true;
            this.value_size = valueSize;
            setId_num();
        }

        /**
         * The only constructor that takes auto; a value built with false is left out of the
         * request packages that ModbusDevice builds.
         */
        MbValue (String valueId, int valueSize, int valueAdr, int subValueAdr, int regType, boolean auto) {
            id = valueId;
            value = new byte[GetStorageValueSize(regType)];
            adr = valueAdr;
            sub_adr = subValueAdr;
            reg_type = regType;
            this.auto = auto;
            this.value_size = valueSize;
            setId_num();
        }

        MbValue (String valueId, int valueSize, int valueAdr, int subValueAdr, int regType) {
            id = valueId;
            value = new byte[GetStorageValueSize(regType)];
            adr = valueAdr;
            sub_adr = subValueAdr;
            reg_type = regType;
            this.auto = true;
            this.value_size = valueSize;
            setId_num();
        }

        MbValue (String valueId, int valueSize, int valueAdr, int subValueAdr, int regType,
                 String description, String ed_izm) {
            id = valueId;
            value = new byte[GetStorageValueSize(regType)];
            adr = valueAdr;
            sub_adr = subValueAdr;
            reg_type = regType;
            this.auto = true;
            this.value_size = valueSize;
            this.description = description;
            this.ed_izm = ed_izm;
            setId_num();
        }

        MbValue (String valueId, int valueSize, int valueAdr, int subValueAdr, int regType,
                 String description, String ed_izm, int flags) {
            id = valueId;
            value = new byte[GetStorageValueSize(regType)];
            adr = valueAdr;
            sub_adr = subValueAdr;
            reg_type = regType;
            this.auto = true;
            this.value_size = valueSize;
            this.description = description;
            this.ed_izm = ed_izm;
            this.flags = flags;
            setId_num();
        }


        /**
         * Storage bytes per type, not wire bytes: 16-bit types get 4 and uint32 gets 8, so the
         * getters can read them with ByteBuffer.getInt and getLong. Unknown types get 0.
         */
        private int GetStorageValueSize(int regType) {
            switch (regType) {
                case Mb_reg_float:
                    return 4;
                case Mb_reg_dt97:
                    return 8;
                case Mb_reg_discrete:
                    return 1;
                case Mb_reg_int16:
                    return 4;
                case Mb_reg_uint16:
                    return 4;
                case Mb_reg_int32:
                    return 4;
                case Mb_reg_uint32:
                    return 8;
                case Mb_reg_double:
                    return 8;
                default:
                    return 0;
            }
        }

        /**
         * Word-swapped decode: the register received first sits in value[0..1] and becomes the low
         * half. For registers 0x0000 then 0x3F80, value is {00,00,3F,80}, bytes becomes
         * {3F,80,00,00}, and the big-endian ByteBuffer yields 1.0f. Other types give 0.0f.
         */
        private float getFloat () {
            float v;
            if (reg_type == Mb_reg_float) {
                byte[] bytes = new byte[4];
                bytes[0] = value[2];
                bytes[1] = value[3];
                bytes[2] = value[0];
                bytes[3] = value[1];
                ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
                v = bytebuffer.getFloat();
            } else {
                v = 0.0f;
            }
            return v;
        }

        /**
         * The two received bytes sit in value[2..3] with value[0..1] zero, so getInt reads them as
         * unsigned: bytes 0x12 0x34 give 4660.
         */
        private int getUint16 () {
            int v;
            if (reg_type == Mb_reg_uint16) {
                byte[] bytes = value;
                ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
                v = bytebuffer.getInt();
            } else {
                v = 0;
            }
            return v;
        }

        /**
         * The four received bytes in value[4..7] go to the low half with the two registers
         * swapped, and the high half stays zero, so the long is the unsigned 32-bit value.
         * Registers 0x0001 then 0x0000 give 1.
         */
        private long getUint32 () {
            long v;
            if (reg_type == Mb_reg_uint32) {
                byte[] bytes = new byte[8];
                bytes[4] = value[6];
                bytes[5] = value[7];
                bytes[6] = value[4];
                bytes[7] = value[5];
                ByteBuffer bytebuffer = ByteBuffer.wrap(bytes);
                v = bytebuffer.getLong();
            } else {
                v = 0;
            }
            return v;
        }

        private void logValue() {
            Log.d(TAG,"id, id_num, reg_type = " + id + " , " + id_num + " , " + reg_type);
            Log.d(TAG, "adr, value_size = " + adr + " , " + value_size);
            Log.d(TAG, "value = " + value[0] + " , " + value[1]);
        }

        /**
         * Only float, uint16 and uint32 are decoded; every other type, int16 and int32 included,
         * prints "0". Locale.US keeps the decimal separator a dot whatever the device locale is.
         */
        private String valueToString(int flags) {
            String res;
            switch (reg_type) {
                case Mb_reg_float:
                    if ((flags & FLOAT_2_DECIMALS) > 0) {
                        res = String.format(Locale.US, "%.2f", getFloat());
                    } else {
                        res = String.valueOf(getFloat());
                    }
                    break;
                case Mb_reg_uint16:
                    res = String.valueOf(getUint16());
                    break;
                case Mb_reg_uint32:
                    res = String.valueOf(getUint32());
                    break;
                default:
                    res = String.valueOf(0);
            }
            return res;
        }

    }

    /**
     * Returns null for an unknown key. Floats always come back with two decimals, because
     * FLOAT_2_DECIMALS is passed here whatever the value's own flags are.
     */
    public String getValueS(int k) {

        String res = null;
        if (value_map.indexOfKey(k) >= 0) {
            res = value_map.get(k).valueToString(MbValue.FLOAT_2_DECIMALS);
        }
        return res;
    }
    public String getValueIdS(int k) {

        String res = null;
        if (value_map.indexOfKey(k) >= 0) {
            res = value_map.get(k).id;
        }
        return res;
    }

    /**
     * Bytes a type occupies on the wire. The offset given to MbValue is twice the register
     * address, so sizes and offsets share the byte unit that ModbusDevice packs with.
     */
    private static int GetValueSize(int regType) {
        switch (regType) {
            case Mb_reg_float:
                return 4;
            case Mb_reg_dt97:
                return 4;
            case Mb_reg_discrete:
                return 1;
            case Mb_reg_int16:
                return 2;
            case Mb_reg_uint16:
                return 2;
            case Mb_reg_int32:
                return 4;
            case Mb_reg_uint32:
                return 4;
            case Mb_reg_double:
                return 8;
            default:
                return 0;
        }
    }

    // base contructor
    public ModbusBase() {
    }

    // modbus parser constructor
    public ModbusBase(String inxmlfile) {
        // A missing or non-numeric address, or a non-numeric flags attribute, throws
        // NumberFormatException from Integer.valueOf, which is not caught here. XML and IO errors
        // are printed and leave the values read so far in the table.
        FileInputStream fi = null;
        try {

            XmlPullParser pull;

            File cfg = new File(inxmlfile);


            // A file at the given path takes precedence. Otherwise the bundled mb_base resource is
            // parsed, fi stays null, and finally has nothing to close.
            if (cfg.exists()) {
                fi = new FileInputStream(cfg);
                pull = XmlPullParserFactory.newInstance().newPullParser();
                pull.setInput(new InputStreamReader(fi));
            } else {
                pull = App.getRes().getXml(R.xml.mb_base);
            }

            String id = "";
            int address;
            int regType;
            String description = "";
            String ed_izm = "";
            int flags;
            // Handles one event per pass: each start tag named tag, in any case, adds one value;
            // every other event is skipped; next is called at the end of each pass.
            while (pull.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (pull.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if (pull.getName().equalsIgnoreCase("tag")) {
                            id = xml_getAttributeValue(pull.getAttributeValue(null, "id"), "");
                            // address is a register number; addValue doubles it into a byte
                            // offset.
                            address = Integer.valueOf(xml_getAttributeValue(pull.getAttributeValue(null, "address"), ""));
                            regType = GetRegType(xml_getAttributeValue(pull.getAttributeValue(null, "type"), ""));
                            description = xml_getAttributeValue(pull.getAttributeValue(null, "name"), "");
                            ed_izm = xml_getAttributeValue(pull.getAttributeValue(null, "unit"), "");
                            flags = Integer.valueOf(xml_getAttributeValue(pull.getAttributeValue(null, "flags"), "0"));
                            addValue(id, address, regType, description, ed_izm, flags);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                pull.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fi != null) fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns a null or empty attribute into the given default.
     */
    private String xml_getAttributeValue (String value, String stdValue) {
        if (value== null || value.isEmpty()) {
            return stdValue;
        } else {
            return value;
        }
    }

    /**
     * Each public overload doubles valueAdr into a byte offset, so address 10 is stored as adr 20.
     */
    public void addValue(String valueId, int valueAdr, int regType, String description, String ed_izm, int flags) {
        addValue(new MbValue(valueId, GetValueSize(regType) , valueAdr * 2, 0, regType, description, ed_izm, flags));
    }

    public void addValue(String valueId, int valueAdr, int regType) {
        addValue(new MbValue(valueId, GetValueSize(regType) , valueAdr * 2, 0, regType));
    }

    public void addValue(String valueId, int valueAdr, int subValueAdr, int regType) {
        addValue(new MbValue(valueId, GetValueSize(regType), valueAdr * 2, subValueAdr, regType));
    }

    /**
     * Takes the wire size as given rather than from the type, so it may differ from GetValueSize.
     */
    public void addValue(String valueId, int valueSize, int valueAdr, int subValueAdr, int regType) {
        addValue(new MbValue(valueId, valueSize, valueAdr * 2, subValueAdr, regType));
    }


    /**
     * Keys are unique per instance because id_num comes from the running counter, so put never
     * replaces an existing value.
     */
    private void addValue(MbValue value) {
        value_map.put(value.id_num, value);
    }

    public void clear () {
        value_map.clear();
    }

    /**
     * Matches type names exactly, case included; null or any other name gives 0.
     */
    public static int GetRegType(String typeS) {
        if (typeS == null) {
            return 0;
        } else {
            switch (typeS) {
                case "f" :
                    return Mb_reg_float;
                case "dt97":
                    return Mb_reg_dt97;
                case "bool":
                    return Mb_reg_discrete;
                case "int16":
                    return Mb_reg_int16;
                case "uint16":
                    return Mb_reg_uint16;
                case "int32":
                    return Mb_reg_int32;
                case "uint32":
                    return Mb_reg_uint32;
                case "d":
                    return Mb_reg_double;
                default:
                    return 0;
            }
        }
    }


}
