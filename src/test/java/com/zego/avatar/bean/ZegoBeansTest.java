/*
 * Checks two bean conversions: ZegoExpression's JSON round trip, and ZegoFaceFeature's constructor
 * unpacking packed integers into beard, hair, gender and face-shape fields. Each test calls
 * checkLoadedLibrary before building a bean.
 */
package com.zego.avatar.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zego.avatar.ZegoAvatarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ZegoBeansTest {
    @Test
    public void expressionJsonRoundTripKeepsTwoDecimals() {
        ZegoAvatarService.checkLoadedLibrary();
        ZegoExpression expression = new ZegoExpression();
        expression.angleX = 1.234f;
        expression.angleZ = -0.5f;
        expression.expressions[51] = 0.456f;
        // The round trip keeps two decimals: 1.234 comes back as 1.23 and 0.456 rounds up to 0.46,
        // while -0.5 is unchanged.
        ZegoExpression back = ZegoExpression.jsonToExpression(expression.expressionToJson());
        assertEquals(1.23f, back.angleX, 1e-6f);
        assertEquals(-0.5f, back.angleZ, 1e-6f);
        assertEquals(0.46f, back.expressions[51], 1e-6f);
        Locale locale = Locale.getDefault();
        // Under a locale with a comma decimal separator, the written JSON must still parse back to
        // 1.23.
        Locale.setDefault(Locale.GERMANY);   // a comma as decimal separator
        try {
            back = ZegoExpression.jsonToExpression(expression.expressionToJson());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(1.23f, back.angleX, 1e-6f);
        // A JSON array or non-JSON text gives null instead of throwing.
        assertNull(ZegoExpression.jsonToExpression("[1,2,3]"));
        assertNull(ZegoExpression.jsonToExpression("not json"));
    }

    @Test
    public void faceFeatureDecodesBeardAndHairBits() {
        ZegoAvatarService.checkLoadedLibrary();
        // The last two arrays pair face-shape types with values. Both pairs use type 3, so the map
        // keeps one entry holding the later value, 0.2.
        ZegoFaceFeature feature = new ZegoFaceFeature(0.9f, true, false, 0x19, 0x213, 1,
                new int[]{3, 3}, new float[]{0.1f, 0.2f});
        assertTrue(feature.beardInfo.has && feature.beardInfo.top);
        assertFalse(feature.beardInfo.bottom || feature.beardInfo.leftAndRight);
        assertEquals(ZegoHairLengthType.Long, feature.hairInfo.length);
        assertEquals(ZegoHairBangsType.Left, feature.hairInfo.bangs);
        assertEquals(ZegoHairPonytailType.Double, feature.hairInfo.ponytail);
        assertEquals(ZegoGenderType.Male, feature.gender);
        assertEquals(1, feature.faceShapeFeatures.size());
        assertEquals(0.2f, feature.faceShapeFeatures.get(ZegoFaceShapeType.EyeSize), 0f);
    }
}
