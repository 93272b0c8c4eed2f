/*
 * Computes message digests as lowercase hex strings through java.security.MessageDigest, and at
 * class load builds a 256-entry CRC-64 lookup table from the CRC64_POLY constant.
 */
package com.rallaria.srp.screenrecord;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {
    /**
     * 将字节数据处理hash使用的辅助类
     */
    public final static char[] hexDigits={'0','1','2','3','4','5','6','7',
            '8','9','a','b','c','d','e','f'};
    public static long[] crcTable = new long[256];
    private static final long CRC64_POLY = -7661587058870466123L;

    static {
        // Each entry is byte i run through eight bit-by-bit steps, shifting right and XORing in
        // the polynomial whenever the low bit was set, so the table suits
        // least-significant-bit-first processing.
        for (int i = 0; i < 256; ++i) {
            long crc = i;
            for (int j = 0; j < 8; ++j) {
                crc = ((crc & 1) == 1) ? (crc >>> 1 ) ^ CRC64_POLY : (crc >>> 1 );
            }
            crcTable[i] = crc;
        }
    }

    /**
     * 使用指定的HASH算法，将传入的byte数组原始数据计算摘要，并转化为小写字母的十六进制字符串输出
     * 如果输出结果为null，可能是传入的data为null或空数组，或者在使用hash算法计算时因为JDK提供的功能问题导致，等等
     */
    public static String digestToHex(byte[] data, String hashType){
        if(data==null || data.length==0){
            return null;
        }
        try{
            MessageDigest messageDigest = MessageDigest.getInstance(hashType);
            messageDigest.update(data);
            byte[] result = messageDigest.digest();

            return toHex(result);
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] result){
        if(result==null || result.length==0){
            return null;
        }
        // Two characters per byte, high nibble first, so a 16-byte MD5 result gives 32 characters.
        char[] hexChars = new char[result.length*2];
        for(int i=0; i<result.length; i++){
            byte bt = result[i];
            hexChars[i*2+1] = hexDigits[bt & 0xf];
            // The mask matters because bt is sign-extended: for byte 0xFF, bt >>> 4 is 0x0FFFFFFF,
            // and & 0xf keeps 'f'.
            hexChars[i*2] = hexDigits[(bt >>> 4) & 0xf];
        }
        return new String(hexChars);
    }
}
