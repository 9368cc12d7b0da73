/*
 * Holds the avatar license string in a mutable process-wide singleton field.
 */
package com.talvelin.flutter_zego_avatar

object AvatarLicense {
    var license: String =
        "YOUR_AVATAR_LICENSE"
}
