/*
 * Defines three fixed enum constants whose declaration order gives them ordinals 0, 1 and 2.
 */
package com.zalvetia.vcam.shared.domain

enum class Model {
    UVC_CAMERA, GLES, UTILS
}
