/*
 * Static helpers for MAC address matching and formatting, byte-order and bit operations, hex and
 * JSON conversion, rounding, unit conversion, random identifiers, mapping numeric codes to
 * ICConstant.ICBFAType, and creating, unzipping and deleting directories. No state is kept between
 * calls. The helpers call each other only in a few places: the map and list converters recurse
 * into each other, ConvertIntEndian uses ConvertShortEndian, kg2lb rounds through
 * prettyFloatPrecision, and delete dispatches to deleteFile or the recursive deleteDirectory.
 */
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICCommon {
    /**
     * Colons are dropped and case is ignored, then the addresses match when they are identical or
     * when one is the other with its six bytes reversed, so "AA:BB:CC:DD:EE:FF" matches
     * "FFEEDDCCBBAA". Any string that is not exactly 12 characters after stripping never matches,
     * not even itself.
     */
    public static boolean isEqualMac(String mac1, String mac2) {
        mac1 = mac1.replaceAll(":", "");
        mac2 = mac2.replaceAll(":", "");
        mac1 = mac1.toUpperCase();
        mac2 = mac2.toUpperCase();
        if (mac1.length() != 12 || mac2.length() != 12) {
            return false;
        }

        if (mac1.equalsIgnoreCase(mac2)) {
            return true;
        }

        for (int i = 0; i < 6; i++) {
            if (!mac1.substring(i*2, i*2 + 2).equalsIgnoreCase(mac2.substring((5 - i) * 2, (5 - i) * 2 + 2))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverses all four bytes by byte-swapping each 16-bit half and then exchanging the halves, so
     * 0x12345678 becomes 0x78563412. Shifting the high half right can sign-extend it, but this
     * does no harm because ConvertShortEndian keeps only the low 16 bits.
     */
    public static int ConvertIntEndian(int value) {
        final int MASK = 0xffffffff;
        int h = ConvertShortEndian((value & (MASK<<16))>>16);
        int l = ConvertShortEndian((value & ((MASK<<16)^MASK)));
        return (h | (l<<16));
    }


    /**
     * Renders the list as "[a,b]" with no quotes or spaces and recurses through
     * convertDictToString and itself for nested maps and lists. For example, [1, {a=2}] becomes
     * "[1,{a:2}]", and null gives "[]".
     */
    public static String convertArrayToString(List arrs) {
        if (arrs == null) {
            return "[]";
        }
        StringBuffer buffer = new StringBuffer(32);

        buffer.append("[");
        int index = 0;
        int count = arrs.size();
        for (Object obj: arrs) {
            if (obj instanceof Map) {
                obj = convertDictToString((Map) obj);
            }else if (obj instanceof List) {
                obj = convertArrayToString((List) obj);
            }

            buffer.append(obj);
            if (index != count - 1) {
                buffer.append(",");
            }
            index++;
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Renders the map as "{k:v,...}" in the map's own iteration order. Keys are read as Strings,
     * so a key of any other type throws a ClassCastException.
     */
    public static String convertDictToString(Map dicts) {
        if (dicts == null) {
            return "{}";
        }
        StringBuffer buffer = new StringBuffer(32);

        buffer.append("{");
        int index = 0;
        int count = dicts.size();
        Set<String> keys = dicts.keySet();

        for (String k: keys) {
            Object obj = dicts.get(k);
            if (obj instanceof Map) {
                obj = convertDictToString((Map) obj);
            }else if (obj instanceof List) {
                obj = convertArrayToString((List) obj);
            }

            buffer.append(k + ":" + obj);
            if (index != count - 1) {
                buffer.append(",");
            }
            index++;
        }
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Regroups the address into uppercase colon-separated pairs, so "aabbccddeeff" becomes
     * "AA:BB:CC:DD:EE:FF". An odd last character is dropped, and input shorter than two characters
     * leaves the buffer empty, so deleteCharAt(-1) throws.
     */
    public static String prettyMacAddr(String mac) {
        mac = mac.replaceAll(":", "");
        mac = mac.toUpperCase();
        StringBuffer buffer = new StringBuffer(16);
        for (int i = 0; i < mac.length()/2; i++) {
            buffer.append(mac.substring(i * 2, (i + 1) * 2));
            buffer.append(":");
        }
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * The result is 32 uppercase hex digits with the dashes removed.
     */
    public static String generateUUID() {
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        uuid = uuid.toUpperCase();
        return uuid;
    }

    /**
     * Swaps the two low bytes, so 0x1234 becomes 0x3412, and discards any higher bits.
     */
    public static int ConvertShortEndian(int value) {
        return ((value & 0x00ff)<<8) | ((value&0xff00)>>8);
    }

    /**
     * Cuts to one decimal toward zero. For example 1.27 gives 1.2 and -1.27 gives -1.2.
     */
    public static double truncateToTenth(double value) {
        int tenths = (int)(value*10);
        return (double)tenths/10;
    }

    /**
     * For param 0x0123, p is 0x0246. Its low byte moves to bits 16–23 and bits 8–15 stay in place,
     * giving 0x460200.
     */
    public static int convertHTADC(int param) {
        int p = (param << 1);
        return ((p & 0xff) << 16) | (p & 0xff00);
    }

    /**
     * Writes two uppercase hex digits per byte, masked so negative bytes are not sign-extended,
     * and adds a space after every fourth byte. For example, {1,2,3,4,5} gives "01020304 05".
     */
    public static String byte2hex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(String.format("%02X", bytes[i]&0xff));
            if ((i + 1)%4 == 0) {
                buffer.append(" ");
            }
        }
        return buffer.toString();
    }

    /**
     * Reverses byte2hex by removing spaces and then parsing each pair and casting it, so "FF" is
     * stored as -1. An odd last digit is ignored, and non-hex input throws NumberFormatException.
     */
    public static byte[] hex2byte(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length()/2];

        for (int i = 0; i < bytes.length; i++) {
            String hexc = "0x"+hex.substring(i*2, i*2 + 1)+hex.substring(i*2+1, i*2+2);
            bytes[i] = (byte)Integer.decode(hexc).intValue();
        }
        return bytes;
    }

    /**
     * Recurses through json2map and json2list so the result holds maps and lists rather than
     * org.json types. A null object gives an empty map. A key whose read throws is printed and
     * left out, because its value stays null.
     */
    public static Map<String, Object> json2map(JSONObject object) {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        Iterator<String> iterator = object.keys();

        while (iterator.hasNext()) {
            Object value = null;
            String key = iterator.next();

            try{
                value = object.get(key);

                if(value instanceof JSONObject) {
                    value = json2map((JSONObject) value);
                }else if (value instanceof JSONArray) {
                    value = json2list((JSONArray) value);
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Keeps element order and drops elements that fail to read. Unlike json2map, this method has
     * no null check, so array must be non-null.
     */
    public static List<Object> json2list(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = null;
            try {
                value = array.get(i);

                if (value instanceof JSONObject) {
                    value = json2map((JSONObject) value);
                }else if (value instanceof JSONArray) {
                    value = json2list((JSONArray) value);
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Returns 0 or 1. For bitIndex 31 the arithmetic shift yields -1, which the sign flip turns
     * into 1. As in SetBit and ClearBit, Java takes the shift distance modulo 32.
     */
    public static Integer GetBit(Integer src, Integer bitIndex) {
        int mask = 1<<bitIndex;
        int bit = (mask & src)>>bitIndex;
        if (bit < 0) {
            bit = -bit;
        }
        return bit;
    }

    public static Integer SetBit(Integer src, Integer bitIndex) {
        int mask = 1<<bitIndex;
        return src | mask;
    }

    public static Integer ClearBit(Integer src, Integer bitIndex) {
        int mask = ~(1<<bitIndex);
        return src & mask;
    }

    /**
     * Scales by 10^pre, truncates toward zero, and adds one when the dropped fraction is at least
     * 0.49. For 2.345 with pre 1, 23.45 truncates to 23 with fraction 0.45, giving 2.3; 1.235 with
     * pre 2 gives 1.24. A negative fraction never reaches 0.49, so -1.26 with pre 1 is only
     * truncated, giving -1.2.
     */
    public static double prettyFloatPrecision(double value, int pre) {
        int factor = (int) (Math.pow(10, pre));
        value *= factor;
        int scaled = (int) value;
        if ((value - scaled) >= 0.49f) {
            scaled++;
        }
        return scaled / (factor * 1.0);
    }

    /**
     * Each character is drawn uniformly from the 62 letters and digits, and a zero or negative
     * length gives "".
     */
    public static String randomString(int length){
        Random r = new Random();
        final String baseString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        StringBuffer buffer = new StringBuffer();
        for(int i = 0;i < length;i++){
            int n = r.nextInt(62); //0-61的随机数
            buffer.append(baseString.charAt(n));
        }
        return buffer.toString();
    }

    /**
     * Because the factor is a float literal, it carries only float precision. For 10 kg and pre 1,
     * the product is about 22.046; 220.46 has fraction 0.46, below 0.49, so the result is 22.0.
     */
    public static double kg2lb(double kg, int pre) {
        double lb = kg * 2.2046225071f;
        lb = prettyFloatPrecision(lb, pre);
        return lb;
    }

    public static ICConstant.ICBFAType getDefaultBFAType() {
        return ICConstant.ICBFAType.ICBFATypeWLA01;
    }
    /**
     * Codes 1–20 and 22–33 map to the type with the same number, while 21 and every other value
     * fall back to WLA01.
     */
    public static ICConstant.ICBFAType getBFAType(int type) {
        switch (type) {
            case 1:
                return ICConstant.ICBFAType.ICBFATypeWLA01;
            case 2:
                return ICConstant.ICBFAType.ICBFATypeWLA02;
            case 3:
                return ICConstant.ICBFAType.ICBFATypeWLA03;
            case 4:
                return ICConstant.ICBFAType.ICBFATypeWLA04;
            case 5:
                return ICConstant.ICBFAType.ICBFATypeWLA05;
            case 6:
                return ICConstant.ICBFAType.ICBFATypeWLA06;
            case 7:
                return ICConstant.ICBFAType.ICBFATypeWLA07;
            case 8:
                return ICConstant.ICBFAType.ICBFATypeWLA08;
            case 9:
                return ICConstant.ICBFAType.ICBFATypeWLA09;
            case 10:
                return ICConstant.ICBFAType.ICBFATypeWLA10;
            case 11:
                return ICConstant.ICBFAType.ICBFATypeWLA11;
            case 12:
                return ICConstant.ICBFAType.ICBFATypeWLA12;
            case 13:
                return ICConstant.ICBFAType.ICBFATypeWLA13;
            case 14:
                return ICConstant.ICBFAType.ICBFATypeWLA14;
            case 15:
                return ICConstant.ICBFAType.ICBFATypeWLA15;
            case 16:
                return ICConstant.ICBFAType.ICBFATypeWLA16;
            case 17:
                return ICConstant.ICBFAType.ICBFATypeWLA17;
            case 18:
                return ICConstant.ICBFAType.ICBFATypeWLA18;
            case 19:
                return ICConstant.ICBFAType.ICBFATypeWLA19;
            case 20:
                return ICConstant.ICBFAType.ICBFATypeWLA20;
            case 22:
                return ICConstant.ICBFAType.ICBFATypeWLA22;
            case 23:
                return ICConstant.ICBFAType.ICBFATypeWLA23;
            case 24:
                return ICConstant.ICBFAType.ICBFATypeWLA24;
            case 25:
                return ICConstant.ICBFAType.ICBFATypeWLA25;
            case 26:
                return ICConstant.ICBFAType.ICBFATypeWLA26;
            case 27:
                return ICConstant.ICBFAType.ICBFATypeWLA27;
            case 28:
                return ICConstant.ICBFAType.ICBFATypeWLA28;
            case 29:
                return ICConstant.ICBFAType.ICBFATypeWLA29;
            case 30:
                return ICConstant.ICBFAType.ICBFATypeWLA30;
            case 31:
                return ICConstant.ICBFAType.ICBFATypeWLA31;
            case 32:
                return ICConstant.ICBFAType.ICBFATypeWLA32;
            case 33:
                return ICConstant.ICBFAType.ICBFATypeWLA33;
                default:
                    return getDefaultBFAType();
        }
    }

    /**
     * Returns true when anything already exists at path, even a plain file; otherwise it returns
     * whatever File.mkdirs reports.
     */
    public static boolean mkdirs(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return f.mkdirs();
        } else {
            return true;
        }

    }


    /**
     * Gives whole seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Refuses any path containing "..", returns false for a missing archive, and overwrites
     * existing files. On an IOException it prints the error and returns false, and whatever was
     * already extracted stays on disk.
     */
    public static boolean unzip(String zippath, String dstPath) {
        if (zippath.contains("..") || dstPath.contains("..")) {
            return false;
        }
        File f = new File(zippath);
        if (!f.exists()) {
            return false;
        }

        try (ZipFile zipFile = new ZipFile(zippath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String dstFile = zipEntry.getName();
                // entries pointing outside the target directory are skipped
                if (dstFile.contains("..")) {
                    continue;
                }

                // A directory entry's name ends in '/', so its parent path is the directory
                // itself. That directory is created here and then skipped by the isDirectory
                // check.
                dstFile = dstPath + "/" + dstFile;
                String parentPath = dstFile.substring(0, dstFile.lastIndexOf('/'));
                File parentDir = new File(parentPath);
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                File outFile = new File(dstFile);
                if (outFile.isDirectory()) {
                    continue;
                }

                try (InputStream inputStream = zipFile.getInputStream(zipEntry);
                     FileOutputStream fileOutputStream = new FileOutputStream(dstFile)) {
                    byte[] buffer = new byte[1024];

                    int size = 0;

                    while ((size = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static boolean delete(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            // 为文件时调用删除文件方法
            return deleteFile(path);
        } else {
            // 为目录时调用删除目录方法
            return deleteDirectory(path);
        }
    }

    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Deletes children first because File.delete cannot remove a non-empty directory. The first
     * failure stops the walk and returns false, and earlier deletions are kept. Entries that are
     * neither files nor directories are passed over, which makes the final delete fail.
     */
    public static boolean deleteDirectory(String dir) {
// 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
// 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
// 删除文件夹中的所有文件包括子目录
        File[] files = dirFile.listFiles();
        if (files != null) {
            for (File file : files) {
// 删除子文件
                if (file.isFile()) {
                    flag = deleteFile(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } // 删除子目录
                else if (file.isDirectory()) {
                    flag = deleteDirectory(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
        }
        if (!flag) {
            return false;
        } // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

}
