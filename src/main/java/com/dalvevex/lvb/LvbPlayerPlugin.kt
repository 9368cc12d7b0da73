/*
 * When attached, registers an LvbPlayerViewFactory with the binding's messenger under VIEW_TYPE;
 * detaching does nothing.
 */
package com.dalvevex.lvb

import com.dalvevex.lvb.play.LvbPlayerViewFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin

/**
 * Registers the live player view under its view type.
 */
class LvbPlayerPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, LvbPlayerViewFactory(binding.binaryMessenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    companion object {
        /**
         * Dart must create its view with exactly this view type string for the factory to be used.
         */
        const val VIEW_TYPE = "dalvevex/lvb_player_view"
    }
}
