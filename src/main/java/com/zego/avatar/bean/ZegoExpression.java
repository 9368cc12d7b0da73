/*
 * Holds one head pose as three angles, plus a timestamp and 52 blend weights. It converts to and
 * from a flat JSON array of 55 numbers: the three angles first, then the weights in order. The
 * timestamp is not part of that array, so it does not survive a round trip.
 */
package com.zego.avatar.bean;

import com.zego.core.ZALog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

public class ZegoExpression implements IZegoAvatarBean {
    public static int EXPRESSION_NUM = 52;
    public float angleX = 0;
    public float angleY = 0;
    public float angleZ = 0;
    public long timeStamp = 0;
    /**
     * The array is sized from EXPRESSION_NUM when the object is created.
     */
    public float[] expressions = new float[EXPRESSION_NUM];

    //角度+52个表情值，json序列化存储
    public static ZegoExpression jsonToExpression(String json) {
        if (json == null) {
            ZALog.e("FaceExpression", "objectFromJson json string is null");
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(json);
            // An array of any other length, such as 52 values with no angles, is rejected with
            // null.
            if (jsonArray.length() != EXPRESSION_NUM + 3) {
                ZALog.i("FaceExpression", "jsonArray error, json: " + json);
                return null;
            }
            ZegoExpression expression = new ZegoExpression();
            expression.angleX = (float) jsonArray.getDouble(0);
            expression.angleY = (float) jsonArray.getDouble(1);
            expression.angleZ = (float) jsonArray.getDouble(2);

            for (int i = 0; i < EXPRESSION_NUM; ++i) {
                expression.expressions[i] = (float) jsonArray.getDouble(i + 3);
            }
            return expression;
        } catch (Exception e) {
            ZALog.e("FaceExpression", "objectFromJson:" + e.getStackTrace());
        }
        return null;
    }

    public String expressionToJson() {
        try {
            String result = "";
            // Every value is rounded to two decimals, so a round trip loses precision. For
            // example, 0.456 is written as 0.46. The point is a dot whatever the default locale.
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            result += "[";
            result += df.format(angleX) + ",";
            result += df.format(angleY) + ",";
            result += df.format(angleZ);
            // Writes as many values as the expressions array holds, so if the public array is
            // replaced by one of another length, jsonToExpression will reject the output.
            for (float iter : expressions) {
                result += ",";
                result += df.format(iter);
            }
            result += "]";
            return result;
        } catch (Exception e) {
            ZALog.e("FaceExpression", "toJSON, expression:" + e.getStackTrace());
        }
        return null;
    }


}
