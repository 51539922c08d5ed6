package tech.velvivan.crimsonjna.bridge

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * JNA mirrors of the structs of the native library "cmsn"; each field order must match the native
 * declaration.
 */
@Structure.FieldOrder("x", "y", "z")
open class Point3D : Structure() {
    class ByReference : Point3D(), Structure.ByReference

    /**
     * Three doubles make 24 bytes per point. A run of n points spans 24 * n bytes.
     */
    @JvmField var x = 0.0
    @JvmField var y = 0.0
    @JvmField var z = 0.0
}

/**
 * size consecutive samples starting at data.
 */
@Structure.FieldOrder("data", "size")
open class Point3DData : Structure() {
    lateinit var data: Point3D.ByReference
    /**
     * This is a count of Point3D structs laid out back to back: size 4 means 96 bytes from data.
     */
    @JvmField var size = 0
}

/**
 * Three buffers of size samples each.
 */
@Structure.FieldOrder("yaw", "pitch", "roll", "size")
open class EulerAngleData : Structure() {
    lateinit var yaw: Pointer
    lateinit var pitch: Pointer
    lateinit var roll: Pointer
    @JvmField var size = 0
}

@Structure.FieldOrder("acc_data", "gyro_data", "euler_angle_data")
open class IMUData : Structure() {
    class ByReference : IMUData(), Structure.ByReference

    /**
     * The nested structs are held by value, so they lie inline in this order. Reordering them
     * moves every following field.
     */
    @JvmField var acc_data = Point3DData()
    @JvmField var gyro_data = Point3DData()
    @JvmField var euler_angle_data = EulerAngleData()
}

/**
 * eeg_size samples (doubles) starting at eeg_data.
 */
@Structure.FieldOrder("eeg_data", "eeg_size")
open class EEGData : Structure() {
    class ByReference : EEGData(), Structure.ByReference

    lateinit var eeg_data: Pointer
    /**
     * eeg_size is a count of doubles: 250 samples are 2000 bytes to read from eeg_data.
     */
    @JvmField var eeg_size = 0
}

/**
 * Six doubles, 48 bytes, in exactly this order.
 */
@Structure.FieldOrder("delta", "theta", "alpha", "lowBeta", "highBeta", "gamma")
open class EEGStats : Structure() {
    class ByReference : EEGStats(), Structure.ByReference

    @JvmField var delta = 0.0
    @JvmField var theta = 0.0
    @JvmField var alpha = 0.0
    @JvmField var lowBeta = 0.0
    @JvmField var highBeta = 0.0
    @JvmField var gamma = 0.0
}
