// Stand-in for Flutter's embedding: the codec of a view's creation arguments. Values pass as the
// standard codec delivers them, so it encodes nothing here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
