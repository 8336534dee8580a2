/*
 * Runs a low-latency BLE scan filtered to manufacturer ID 0x4C payloads whose first byte is 0x07.
 * It prints a timestamped hex dump each time the tracked device's payload changes. The constructor
 * takes the system BluetoothManager and its LE scanner; start() and stop() pass the same
 * ScanListener instance. ScanListener latches onto the first matching address and prints nothing
 * for other addresses until stop() calls reset(). Its other helpers format byte arrays as hex,
 * bits or padded unsigned decimals.
 */
package ru.norrimex.podscontrol.core.unused;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.norrimex.podscontrol.App;
import ru.norrimex.podscontrol.core.util.Logger;

public class ScannerTest {

    private final String address = "00:00:5E:00:53:01";

    private BluetoothManager  manager;
    private BluetoothLeScanner    scanner;
    private ScannerSettings   settings;
    private ScanListener      listener;
    /**
     * Set from outside this class. stop() drops it only when that device reports connected.
     */
    BleDevice bleDevice = null;

    public ScannerTest()
    {
        manager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = manager.getAdapter().getBluetoothLeScanner();
        settings = new ScannerSettings();

        listener = new ScanListener();

        Logger.log("Сканер запущен");
    }

    @SuppressLint("MissingPermission")
    public void start()
    {
        // A fresh filter list and settings object are built on every start.
        scanner.startScan(settings.getFilters(), settings.getSettings(), listener);
    }

    @SuppressLint("MissingPermission")
    public void stop()
    {
        // stopScan identifies the scan by the callback object, so this must be the same listener
        // that start() passed to startScan.
        scanner.stopScan(listener);

        targetFound = false;

        // Only a device that currently reports connected is released. A disconnected one stays
        // referenced.
        if(bleDevice != null)
            if(bleDevice.isConnected())
                bleDevice = null;

        listener.reset();
    }

    boolean targetFound = false;

    private class ScannerSettings{
        /**
         * Equals 76, the ID PodsDataAnalyzer reads.
         */
        private final int APPLE_ID = 0x4C;

        private List<ScanFilter> getFilters(){
            List<ScanFilter> filters = new ArrayList<>();
            // setManufacturerData compares only the bytes whose mask bits are set. With mask byte
            // 0 at 0xFF and the rest zero, a payload passes when its first byte is 0x07. Data and
            // mask must share one length, 27 here, or the builder rejects them.
            filters.add(new ScanFilter.Builder().setManufacturerData(APPLE_ID, getData(), getDataMask()).build());
            return filters;
        }

        private ScanSettings getSettings(){
            return new ScanSettings
                    .Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        }

        private byte[] getData(){
            byte[] data = new byte[0x1B];
            data[0] = 0x07;
            return data;
        }

        /**
         * A 17-byte pattern whose first two bytes, 0x07 and 0x0F, are fixed by the matching
         * two-byte 0xFF mask in getConnectDataMask.
         */
        private byte[] getConnectData(){
            byte[] data = new byte[0x11];
            data[0] = 0x07;
            data[1] = 0x0F;
            return data;
        }

        private byte[] getDataMask(){
            byte[] mask = new byte[0x1B];
            mask[0] = (byte) 0xFF;
            return mask;
        }

        private byte[] getConnectDataMask(){
            byte[] mask = new byte[0x11];
            mask[0] = (byte) 0xFF;
            mask[1] = (byte) 0xFF;
            return mask;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    class ScanListener extends ScanCallback {

        /**
         * record is the baseline that parse() and getInt() index by position, so it must be
         * non-null and at least as long as their argument. The other fields are the latch state
         * that reset() clears.
         */
        private byte[] record = null;
        private String firstMessage = null;
        private String secondMessage = null;
        private String firstAddress = null;
        private String secondAddress = null;

        /**
         * After this, the next matching device seen becomes the tracked one again.
         */
        void reset()
        {
            record = null;
            firstMessage = null;
            secondMessage = null;
            firstAddress = null;
            secondAddress = null;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            String dev = result.getDevice().getAddress();
            byte[] data = result.getScanRecord().getManufacturerSpecificData(settings.APPLE_ID);
            //check apple device
            if(data != null)
            {
                // The first device with 0x4C data becomes the tracked one. Its first packet only
                // records the address. firstMessage is "" so the next packet from it always prints.
                if(firstAddress == null)
                {
                    firstAddress = dev;
                    firstMessage = "";
                    return;
                }

                String mess = getHexAdv(data);

                // A repeated identical payload prints once; only a change prints again and becomes
                // the new comparison value.
                if(firstAddress.equals(dev) && !firstMessage.equals(mess))
                {
                    System.out.println(Calendar.getInstance().getTime() + "[" + dev + "]: " + mess);
                    firstMessage = mess;
                }
            }
        }

        /**
         * Masking with 0xFF makes the byte unsigned, and the high and low nibbles index the digit
         * table, so 0x07, 0x0F becomes "07 0F".
         */
        private String getHexAdv(byte[] data)
        {
            if (data == null)
                return "Unknown";
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder builder = new StringBuilder();
            for(int j = 0; j < data.length; j++)
            {
                if (j != 0)
                    builder.append(" ");
                int v = data[j] & 0xFF;
                builder.append(hexArray[v >>> 4]);
                builder.append(hexArray[v & 0x0F]);
            }
            return builder.toString();
        }

        /**
         * Bit 0x20 of flags chooses which of the two label texts is built.
         */
        private void status(byte flags)
        {
            boolean right = (flags & 0x20) != 0;//0b0010_0000
            String rightStatus = "Правый " + (right ? "заряжается" : "не заряжается");
        }

        /**
         * Same formatting as getHexAdv but without the null check.
         */
        private String hex(byte[] record)
        {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder builder = new StringBuilder();
            for(int j = 0; j < record.length; j++)
            {
                if (j != 0)
                    builder.append(" ");
                int v = record[j] & 0xFF;
                builder.append(hexArray[v >>> 4]);
                builder.append(hexArray[v & 0x0F]);
            }
            return builder.toString();
        }

        private void show()
        {
            System.out.println("1-й: " + firstAddress + "\n          2-й: " + secondAddress + "\n");
        }

        /**
         * The nibbles are printed low first with no separators, so 0x1F prints "F1". Masking with
         * 0xF0 before the unsigned shift discards sign-extension bits from negative bytes.
         */
        private void swap(byte[] record)
        {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder builder = new StringBuilder();
            for(int v : record)
            {
                builder.append(hexArray[v & 0x0F]);
                builder.append(hexArray[(v & 0xF0) >>> 4]);
            }

            System.out.println("[" + builder.toString() + "]");
        }

        /**
         * copyOfRange's end is exclusive, so this reads bytes 22 to 25 as eight hex digits. record
         * needs at least 26 bytes.
         */
        private void parseAes(byte[] record)
        {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder builder = new StringBuilder();
            byte[] sub = Arrays.copyOfRange(record, 22, 26);
            for(int v : sub)
            {
                builder.append(hexArray[(v & 0xF0) >>> 4]);
                builder.append(hexArray[v & 0x0F]);
            }
            System.out.println("Aes: " + builder.toString());
        }

        /**
         * Joins eight bits per byte with no separators. A null array returns "Unknown".
         */
        private String toBits(byte[] record)
        {
            if(record == null)
                return "Unknown";

            StringBuilder builder = new StringBuilder();
            for(byte j : record)
            {
                builder.append(toBits(j & 0xff));
            }
            return builder.toString();
        }

        /**
         * Takes bytes 5 to 8. Each is printed both as eight bits and as a decimal right-aligned to
         * width 3, e.g. 7 becomes "  7".
         */
        private void bit58(byte[] record)
        {
            byte[] bytes = Arrays.copyOfRange(record, 5, 9);
            StringBuilder bits = new StringBuilder(), decimals = new StringBuilder();
            for(int i = 0; i < bytes.length; i++)
            {
                if(i != 0){
                    bits.append(" ");
                    decimals.append(" ");
                }
                int value = bytes[i] & 0xff;
                bits.append((value & 0b1000_0000) != 0 ? 1 : 0);
                bits.append((value & 0b0100_0000) != 0 ? 1 : 0);
                bits.append((value & 0b0010_0000) != 0 ? 1 : 0);
                bits.append((value & 0b0001_0000) != 0 ? 1 : 0);
                bits.append((value & 0b0000_1000) != 0 ? 1 : 0);
                bits.append((value & 0b0000_0100) != 0 ? 1 : 0);
                bits.append((value & 0b0000_0010) != 0 ? 1 : 0);
                bits.append((value & 0b0000_0001) != 0 ? 1 : 0);
                if(value < 100) decimals.append(" ");
                if(value < 10) decimals.append(" ");
                decimals.append(value);
            }
            System.out.println("[" + bits.toString() + "] [" + decimals.toString() + "]");
        }

        /**
         * Only the low eight bits are read, so 5 gives "00000101".
         */
        private String toBits(int value)
        {
            return ((value & 0b1000_0000) != 0 ? "1" : "0") +
                    ((value & 0b0100_0000) != 0 ? "1" : "0") +
                    ((value & 0b0010_0000) != 0 ? "1" : "0") +
                    ((value & 0b0001_0000) != 0 ? "1" : "0") +
                    ((value & 0b0000_1000) != 0 ? "1" : "0") +
                    ((value & 0b0000_0100) != 0 ? "1" : "0") +
                    ((value & 0b0000_0010) != 0 ? "1" : "0") +
                    ((value & 0b0000_0001) != 0 ? "1" : "0");
        }

        /**
         * Indices 0, 1 and 5 print labels instead of values and are not compared. When any other
         * index differs from record, the line is printed and args becomes the new baseline.
         */
        private void parse(byte[] args, boolean show)
        {
            boolean display = false;
            StringBuilder builder = new StringBuilder();
            int a;
            builder.append("Diff: [");

            for(int i = 0; i < args.length; i++)
            {
                if(i != 0)
                    builder.append(" ");

                if(i == 0)
                    builder.append("airPods");
                else if(i == 1)
                    builder.append("count");
                else if(i == 5)
                    builder.append("status");
                else
                {
                    a = toInt(args[i]);

                    if(a < 100) builder.append(" ");
                    if(a < 10) builder.append(" ");
                    builder.append(a);

                    if(record[i] != args[i])
                        display = true;
                }
            }

            builder.append("]");

            if(display)
            {
                System.out.println(builder.toString());
                record = args;
            }
        }

        /**
         * With show=true, changed bytes print and unchanged ones print "---"; with show=false it
         * is the reverse. With record [1,2] and args [1,3], show=true gives "Diff: [---   3]".
         */
        private String getInt(byte[] args, boolean show)
        {
            StringBuilder builder = new StringBuilder();
            int a;
            builder.append("Diff: [");

            for(int i = 0; i < args.length; i++)
            {
                if (i != 0)
                    builder.append(" ");

                if ((show && record[i] != args[i]) || (!show && record[i] == args[i]))
                {
                    a = toInt(args[i]);

                    if (a < 100) builder.append(" ");
                    if (a < 10) builder.append(" ");
                    builder.append(a);
                }
                else builder.append("---");
            }

            builder.append("]");
            return builder.toString();
        }

        /**
         * Space-separated unsigned decimals, each padded to width 3. A null array returns
         * "Unknown".
         */
        private String toInt(byte[] args)
        {
            if(args == null)
                return "Unknown";

            StringBuilder builder = new StringBuilder("");
            int a;
            for(int i = 0; i < args.length; i++)
            {
                if(i != 0)
                    builder.append(" ");

                a = toInt(args[i]);

                if(a < 100) builder.append(" ");
                if(a < 10) builder.append(" ");
                builder.append(a);
            }

            return builder.toString();
        }

        /**
         * Adding 256 to negative values gives the unsigned byte value, e.g. -1 becomes 255, the
         * same as b & 0xFF.
         */
        private int toInt(byte b)
        {
            int i = b;

            return i < 0 ? 256 + i : i;
        }
    }
}
