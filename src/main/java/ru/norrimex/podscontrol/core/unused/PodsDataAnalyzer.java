/*
 * Scan callback that classifies the first advertising structure of each raw scan record and logs a
 * label for it. For 27-byte manufacturer data under ID 76, it drops two leading bytes and compares
 * successive payloads per address. records holds at most two addresses; a third address clears the
 * map and starts over. When a known address arrives while two are held, it logs the hex digits
 * unchanged since that address's previous payload and stores the new payload.
 */
package ru.norrimex.podscontrol.core.unused;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.norrimex.podscontrol.core.util.Util;

public class PodsDataAnalyzer extends ScanCallback {
    private static final int appleId = 76;
    /**
     * Address to last hex payload. The value is null until the address has been compared once.
     */
    Map<String, String> records = new HashMap<>();

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
        super.onScanResult(callbackType, result);
        ScanRecord record = result.getScanRecord();
        // The raw bytes are read as one AD structure, with byte 0 its length and byte 1 its type,
        // so only the first structure in the record is classified.
        int type = Util.toInt(record.getBytes()[1]);
        int length = Util.toInt(record.getBytes()[0]);
        log(result.getDevice().getAddress());

        if(type == 0xff)
        {
            String address = result.getDevice().getAddress();
            byte[] data = record.getManufacturerSpecificData(appleId);
            if(data != null && data.length == 27)
            {
                // A 27-byte payload minus two leading bytes leaves 25 bytes to compare.
                data = trunkData(data, 2);
                String thisRecord = Util.toHex(data);

                if(!records.containsKey(address))
                {
                    // With A and B stored, a packet from C clears both and leaves only C, so
                    // nothing is compared until a second address shows up again.
                    if(records.size() == 2)
                    {
                        records.clear();
                        log("records cleared");
                    }

                    records.put(address, null);
                }

                // containsKey is always true after the insert above, so only the size test
                // decides. The first compared packet finds null and logs an empty diff.
                if(records.containsKey(address) && records.size() == 2)
                {
                    String lastRecord = records.get(address);
                    String diff = getSimilarity(lastRecord, thisRecord);
                    records.put(address, thisRecord);

                    log("address: " + address + ", diff: " + diff);
                    return;
                }
            }
        }
        else if(type == 0x01)
        {
            int flags = Util.toInt(record.getBytes()[7]);

            if(flags == 12)
                log("Flags, length: " + length + ", type: " + flags + ", add: " + Util.toInt(record.getBytes()[3]));
        }
        else if(type >= 0x02 && type <= 0x07)
        {
            log("Service UUID");
        }
        else if(type == 0x08 || type == 0x09)
        {
            log("Local name");
        }
        else if(type == 0x0a)
        {
            log("TX Power level");
        }
        else
        {
            log("UNKNOWN: " + type);
        }
    }

    /**
     * Keeps the new character where the strings differ and puts '-' where they match, e.g. "AB12"
     * vs "AB34" gives "--34". A null previous record returns the new one whole. The previous
     * string must be at least as long as the new one.
     */
    private String getDiff(String record, String thisRecord)
    {
        if(record == null)
            return thisRecord;

        char[] chars1 = record.toCharArray();
        char[] chars2 = thisRecord.toCharArray();

        String diff = "";

        for(int i = 0; i < chars2.length; i++)
            diff += chars1[i] == chars2[i] ? "-" : chars2[i];

        return diff;
    }

    /**
     * The inverse of getDiff: "AB12" vs "AB34" gives "AB--". A null on either side returns "".
     */
    private String getSimilarity(String record, String thisRecord)
    {
        if(record == null || thisRecord == null)
            return "";

        char[] chars1 = record.toCharArray();
        char[] chars2 = thisRecord.toCharArray();

        String diff = "";

        for(int i = 0; i < chars2.length; i++)
            diff += chars1[i] == chars2[i] ? chars2[i] : '-';

        return diff;
    }

    private byte[] trunkData(byte[] data, int start)
    {
        byte[] result = new byte[data.length - start];

        for(int i = start, j = 0; i < data.length; i++, j++)
            result[j] = data[i];

        return result;
    }

    /**
     * Each byte becomes eight bits plus a trailing space inside brackets, e.g. "[ 00011111 ]".
     */
    private String binarize(byte[] data, boolean little)
    {
        String bins = "";

        for(int i = 0; i < data.length; i++)
            bins += binarize(data[i], little) + " ";

        return "[ " + bins + "]";
    }

    /**
     * The mask walks down from 0x80. The high nibble lands in right and the low nibble in left.
     * For 0x1F, little=true gives "11110001" and little=false gives "00011111".
     */
    private String binarize(byte b, boolean little)
    {
        String left = "", right = "";
        int mask = 0b1000_0000;

        for(int i = 0; i < 4; i++, mask >>= 1)
            right += (b & mask) == 0 ? "0" : "1";

        for(int i = 0; i < 4; i++, mask >>= 1)
            left += (b & mask) == 0 ? "0" : "1";

        return little ? left + right : right + left;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {
        log("onBatchScanResults");
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        log("onScanFailed");
    }

    /**
     * The ":: " prefix marks this class's lines in standard output.
     */
    private void log(String log)
    {
        System.out.println(":: " + log);
    }
}
