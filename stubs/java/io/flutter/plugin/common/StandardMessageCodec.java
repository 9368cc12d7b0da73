// Stand-in for Flutter's embedding: the standard codec (Integer or Long, Double, String, Boolean,
// byte[], List, Map); values pass unencoded.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
