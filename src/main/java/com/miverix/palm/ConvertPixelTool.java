/*
 * Turns numeric palm data into images or text. A gray value array becomes a 128 by 128 bitmap, and
 * int, float and byte arrays become hex strings, with floats written as their big-endian IEEE 754
 * bytes. convertStrToFeature goes the other way, parsing comma-separated numbers into a fixed
 * 512-slot array.
 */
package com.miverix.palm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;

public class ConvertPixelTool {

    private static String TAG = ConvertPixelTool.class.getSimpleName();

    /**
     * Returns null for an empty array; otherwise each value becomes an opaque gray pixel with
     * equal red, green and blue. The array must hold at least 128 * 128 = 16384 values in row
     * order, or setPixels throws.
     */
    public static Bitmap convertGrayToBitmap(int[] ResultInt){
        Bitmap bmp = null;
        if(ResultInt.length > 0){
            Log.d(TAG,"ResultInt length:  " + ResultInt.length);
            int width=128,height=128;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] pixData = new int[ResultInt.length];
            for(int i=0;i<ResultInt.length;i++){
                int data = ResultInt[i];
                pixData[i] = Color.argb(255,data,data,data);
            }
            bmp.setPixels(pixData,0,width,0,0,width,height);

        }
        return bmp;
    }

    /**
     * Null or empty input gives null. Values below 0x10 get one leading zero, so {5, 255} gives
     * "05ff". Larger values keep all their lowercase digits, and negatives give eight.
     */
    public static String convertIntArrayHex(int[] ResultInt){
        String strBuilder = null;
        if(ResultInt == null || ResultInt.length == 0){
            return null;
        }else{
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");
            for(int i = 0; i < ResultInt.length; i++){
                String hexstr = Integer.toHexString(ResultInt[i]);
                if(hexstr.length() < 2){
                    stringBuilder.append(0);
                }
                stringBuilder.append(hexstr);
            }

            strBuilder = stringBuilder.toString();
        }
        return strBuilder;
    }

    /**
     * A ByteBuffer writes big-endian by default, so 1.0f gives "3F800000".
     */
    public static String floatToHexString(float value){
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(value);
        byte[] bytes = buffer.array();
        buffer.clear();
        return ConvertPixelTool.bytesToHexString4(bytes);

    }

    private static final char[] hexChar =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Gives two uppercase hex digits per byte; the byte -1 is shifted to 255 and becomes "FF".
     */
    public static String bytesToHexString4(byte[] src){
        char[] buf = new char[src.length * 2];
        int index = 0;
        for(byte b : src)  {
            int cha = b;
            //若字节为负数，将其转换为对应的整数
            if(cha <0) {
                cha+=256;
            }
            //每个字节对应两个十六进制位
            buf[index++] = hexChar[cha /16];
            buf[index++] = hexChar[cha %16];
        }
        return  new String(buf);
    }

    /**
     * Returns the hex strings of all floats joined with no separator, eight characters each, so
     * three floats give 24 characters; null or empty input gives null.
     */
    public static String convertFeatureToStr(float[] ResultInt){
        String strBuilder = null;
        if(ResultInt == null || ResultInt.length == 0){
            return null;
        }else{
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("");

            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("");

            for(int i = 0; i < ResultInt.length; i++){
                String hexstr = floatToHexString(ResultInt[i]);
                stringBuilder.append(hexstr );

                float f = ResultInt[i];
                stringBuilder2.append(f + ",");
            }
            strBuilder = stringBuilder.toString();
        }
        return strBuilder;
    }

    // Parses a comma-separated string into a 512-element feature array.
    public static double[] convertStrToFeature(String str){
        // Each part goes to the slot matching its position; empty parts, as between two commas,
        // leave 0.0 there. More than 512 parts throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        double[] doubles = new double[512];
        String[] item = str.split(",");
        for(int i=0;i<item.length;i++){
            String itemStr = item[i];
            if(itemStr.length() > 0){
                double data = Double.parseDouble(itemStr);
                doubles[i] = data;
            }
        }
        return doubles;
    }

}
