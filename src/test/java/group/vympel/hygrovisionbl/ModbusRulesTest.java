/*
 * Robolectric tests of the Modbus pieces under the exchange: CRC helpers on ModbusDevice, how
 * ModbusClient splits a ModbusBase into read requests and parses answers, how ModbusBase loads its
 * XML profile, and how DeviceData.ValueCard formats values. Clients are built straight from a
 * ModbusBase, with no connection. frame builds answers with a valid CRC that are assigned to
 * inData, and nextRequest builds the next request and decodes its register range. tearDown stops
 * App's shared exchange task.
 */
package group.vympel.hygrovisionbl;

import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusBase;
import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusClient;
import group.vympel.hygrovisionbl.ExchangeManager.modbus.ModbusDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the exchange jobs rest on: CRC, request ranges, answer parsing, the register profile, card formatting. */
@RunWith(RobolectricTestRunner.class)
public class ModbusRulesTest {

    @After
    public void tearDown() {
        App.getDataExchangeManager().stopTask();
    }

    /** The bytes with their CRC, wrapped exactly as the exchange wraps an answer. */
    private static ModbusDevice.bufData frame(ModbusClient client, int... bytes) {
        // Sized bytes + 3 because SetCrc16 refuses when the array holds only bytes + 2, as the
        // last check of crcIsModbusRtuLowByteFirst shows.
        ModbusDevice.bufData buf = client.new bufData(new byte[bytes.length + 3]);
        for (int i = 0; i < bytes.length; i++) buf.data[i] = (byte) bytes[i];
        buf.bytes = bytes.length;
        assertTrue(ModbusDevice.SetCrc16(buf));
        // SetCrc16 has raised bytes by 2; the copy drops the spare byte so data.length equals
        // bytes, which whole-array comparisons need.
        ModbusDevice.bufData exact = client.new bufData(Arrays.copyOf(buf.data, buf.bytes));
        exact.bytes = buf.bytes;
        return exact;
    }

    /** Start register and count of the next request, whose CRC must hold. */
    private static int[] nextRequest(ModbusClient client) {
        client.CreateNextIrReqPackage();
        byte[] d = client.outData.data;
        assertEquals(8, client.outData.bytes);
        assertTrue(ModbusDevice.CheckCrc16(client.outData));
        // A read request is 8 bytes: address, function, big-endian start register in bytes 2-3,
        // big-endian count in bytes 4-5, then the CRC.
        return new int[]{(d[2] & 0xFF) << 8 | (d[3] & 0xFF), (d[4] & 0xFF) << 8 | (d[5] & 0xFF)};
    }

    @Test
    public void crcIsModbusRtuLowByteFirst() {
        // 0x4B37 is the standard CRC-16/MODBUS check value for the ASCII digits 1 to 9.
        assertEquals(0x4B37, ModbusDevice.Crc16("123456789".getBytes(StandardCharsets.US_ASCII), 9));
        ModbusClient client = new ModbusClient(new ModbusBase());
        ModbusDevice.bufData buf = frame(client, 0x01, 0x04, 0x00, 0x00, 0x00, 0x02);
        assertEquals(8, buf.bytes);
        // The CRC 0xCB71 is appended low byte first: 0x71, then 0xCB.
        assertArrayEquals(new byte[]{0x01, 0x04, 0x00, 0x00, 0x00, 0x02, 0x71, (byte) 0xCB}, buf.data);
        assertTrue(ModbusDevice.CheckCrc16(buf));
        // Flipping one bit breaks the check, and a length of 3 is refused too.
        buf.data[3] ^= 0x01;
        assertFalse(ModbusDevice.CheckCrc16(buf));
        buf.bytes = 3;
        assertFalse(ModbusDevice.CheckCrc16(buf));
        buf.bytes = 6;                              // no room left for the two CRC bytes
        assertFalse(ModbusDevice.SetCrc16(buf));
    }

    @Test
    public void rangesAreSortedContiguousAndAtMostFifteenBytes() {
        // Values are added out of address order; the requests below come out sorted.
        ModbusBase base = new ModbusBase();
        base.addValue("far", 20, ModbusBase.Mb_reg_float);
        base.addValue("u", 2, ModbusBase.Mb_reg_uint16);
        base.addValue("f0", 0, ModbusBase.Mb_reg_float);
        base.addValue("gap", 4, ModbusBase.Mb_reg_uint32);
        base.addValue("f6", 6, ModbusBase.Mb_reg_float);
        base.addValue("f8", 8, ModbusBase.Mb_reg_float);
        base.addValue("f10", 10, ModbusBase.Mb_reg_float);
        ModbusClient client = new ModbusClient(base);

        // Registers used: f0 0-1, u 2, gap 4-5, f6 6-7, f8 8-9, f10 10-11, far 20-21, which gives
        // four ranges.
        assertEquals(4, client.getSizeIrReqMap());
        // f0 and u cover registers 0..2, so gap (register 4) starts a range; gap f6 f8 make 12 bytes, f10 would make 16
        assertArrayEquals(new int[]{0, 3}, nextRequest(client));
        // Before any answer, the last request's values are id/value pairs, with the float as 0.00
        // and the integer as 0.
        assertEquals(Arrays.asList("f0", "0.00", "u", "0"), Arrays.asList(client.getValuesInLastReqPackage()));
        assertArrayEquals(new int[]{4, 6}, nextRequest(client));
        // far is split from f10 by the unused registers after 11.
        assertArrayEquals(new int[]{10, 2}, nextRequest(client));
        assertArrayEquals(new int[]{20, 2}, nextRequest(client));
        // After the last range, the next request wraps round to the first.
        assertArrayEquals(new int[]{0, 3}, nextRequest(client));

        ModbusBase single = new ModbusBase();
        single.addValue("only", 0, ModbusBase.Mb_reg_float);
        // A profile with a single value leaves the range map empty.
        assertEquals(0, new ModbusClient(single).getSizeIrReqMap());
    }

    @Test
    public void parseInDataDecodesAGoodAnswerAndRefusesBadOnes() {
        ModbusBase base = new ModbusBase();
        base.addValue("f", 0, ModbusBase.Mb_reg_float);
        base.addValue("u16", 2, ModbusBase.Mb_reg_uint16);
        base.addValue("u32", 3, ModbusBase.Mb_reg_uint32);
        ModbusClient client = new ModbusClient(base);
        // Client address 1 matches the first byte of the answers below.
        client.setClientParams(new ModbusClient.ClientParams(1, 20, 500, 50));
        // f takes registers 0-1, u16 takes 2 and u32 takes 3-4, so one request reads 5 registers,
        // answered with a byte count of 0x0A.
        assertArrayEquals(new int[]{0, 5}, nextRequest(client));

        // 12.5f is 0x41480000, sent low word first; 0xFFFE; 0x00020001 sent as 00 01 00 02
        client.inData = frame(client, 0x01, 0x04, 0x0A, 0x00, 0x00, 0x41, 0x48, 0xFF, 0xFE, 0x00, 0x01, 0x00, 0x02);
        assertEquals(ModbusDevice.Mb_Err_Ok, client.ParseInData());
        String[] good = {"f", "12.50", "u16", "65534", "u32", "131073"};
        assertArrayEquals(good, client.getValuesInLastReqPackage());

        // A corrupted last CRC byte gives Mb_Err_Crc.
        ModbusDevice.bufData badCrc = frame(client, 0x01, 0x04, 0x0A, 0, 0, 0x42, 0, 0, 1, 0, 1, 0, 0);
        badCrc.data[badCrc.bytes - 1] ^= 0x55;
        client.inData = badCrc;
        assertEquals(ModbusDevice.Mb_Err_Crc, client.ParseInData());
        // An answer from address 2 is treated as no answer at all.
        client.inData = frame(client, 0x02, 0x04, 0x0A, 0, 0, 0x42, 0, 0, 1, 0, 1, 0, 0);
        assertEquals(ModbusDevice.Mb_Err_Timeout, client.ParseInData());
        // A byte count of 8 does not match the 10 the request needs.
        client.inData = frame(client, 0x01, 0x04, 0x08, 0, 0, 0x42, 0, 0, 1, 0, 1);
        assertEquals(ModbusDevice.Mb_Err_InvResp, client.ParseInData());
        // Function 0x84 is a Modbus exception reply to function 4.
        client.inData = frame(client, 0x01, 0x84, 0x02);
        assertEquals(ModbusDevice.Mb_Err_InvResp, client.ParseInData());
        client.inData = client.new bufData(new byte[0]);
        assertEquals(ModbusDevice.Mb_Err_Timeout, client.ParseInData());
        // The failed parses leave the last good values in place.
        assertArrayEquals(good, client.getValuesInLastReqPackage());

        // 200 is above 127, so as a Java byte it is negative; the Ok result shows the address byte
        // is compared unsigned.
        client.setMbAdr(200);
        client.inData = frame(client, 200, 0x04, 0x0A, 0x00, 0x00, 0x41, 0x48, 0xFF, 0xFE, 0x00, 0x01, 0x00, 0x02);
        assertEquals(ModbusDevice.Mb_Err_Ok, client.ParseInData());
    }

    @Test
    public void modbusBaseReadsTheXmlProfileAndFallsBackToTheBundledOne() throws Exception {
        File xml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mb_base.xml");
        // Two tags: one with every attribute, and one without unit or flags.
        Files.write(xml.toPath(), ("<base><tag id=\"a\" address=\"5\" type=\"f\" name=\"A\" unit=\"°C\" flags=\"9\"/>"
                + "<tag id=\"b\" address=\"1\" type=\"uint32\" name=\"B\"/></base>").getBytes(StandardCharsets.UTF_8));
        ModbusBase base = new ModbusBase(xml.getPath());
        assertEquals(2, base.value_map.size());
        ModbusBase.MbValue a = base.value_map.get(0);
        assertEquals("a", a.id);
        // adr is twice the XML address: 5 gives 10 here, and 1 gives 2 below.
        assertEquals(10, a.adr);
        assertEquals(4, a.value_size);
        assertEquals(ModbusBase.Mb_reg_float, a.reg_type);
        assertEquals("°C", a.ed_izm);
        assertEquals(9, a.flags);
        ModbusBase.MbValue b = base.value_map.get(1);
        assertEquals("b", b.id);
        assertEquals(2, b.adr);
        assertEquals(ModbusBase.Mb_reg_uint32, b.reg_type);
        // A missing unit becomes empty and missing flags become 0.
        assertEquals("", b.ed_izm);
        assertEquals(0, b.flags);

        // A path with no file yields a 13-entry profile, running from ttr_w at index 0 to zav_num
        // at index 12.
        ModbusBase bundled = new ModbusBase(new File(xml.getParentFile(), "absent.xml").getPath());
        assertEquals(13, bundled.value_map.size());
        assertEquals("ttr_w", bundled.getValueIdS(0));
        assertEquals("zav_num", bundled.getValueIdS(12));
    }

    @Test
    public void valueCardFormatsDecimalsNoDataAndLongValues() {
        // With flags 0x1A, value_f keeps two decimals and value_u appends the unit.
        DeviceData.ValueCard card = new DeviceData.ValueCard("x", "", "X", "%", ModbusBase.Mb_reg_float, 0x1A, 0);
        card.setValue("3.14159");
        assertEquals("3.14", card.value_f);
        assertEquals("3.14%", card.value_u);
        card.setValue("-200");
        // -200 gives the fixed text below instead of a number.
        assertEquals("нет", card.value_u);
        card.setValue("123.456");
        // 123.456 rounds to 123.46, and at this length the unit moves to a new line.
        assertEquals("123.46\n%", card.value_u);

        DeviceData.ValueCard whole = new DeviceData.ValueCard("x", "", "X", "", ModbusBase.Mb_reg_float, 8, 0);
        whole.setValue("2.6");
        // Flags 8 gives no decimals, so 2.6 rounds to 3.
        assertEquals("3", whole.value_u);
        DeviceData.ValueCard raw = new DeviceData.ValueCard("x", "", "X", "", ModbusBase.Mb_reg_float, 0x0D, 0);
        raw.setValue("123.4567");
        // Flags 0x0D shows the text exactly as given.
        assertEquals("123.4567", raw.value_u);
        DeviceData.ValueCard count = new DeviceData.ValueCard("x", "", "X", " шт", ModbusBase.Mb_reg_uint32, 0, 0);
        count.setValue("1234567");
        // A uint32 card shows the integer followed directly by its unit.
        assertEquals("1234567 шт", count.value_u);
    }
}
