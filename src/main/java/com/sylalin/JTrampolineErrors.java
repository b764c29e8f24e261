/*
 * Maps named error conditions to integer codes. NO_ERROR is 0 and UNKNOWN_ERROR is 254, and
 * getValue returns the stored code.
 */
package com.sylalin;

public enum JTrampolineErrors {
    NO_ERROR(0),
    UNKNOWN_ERROR(254),
    JAVA_VM_NOT_FOUND(9),
    CALLBACK_ERROR(10),
    NO_ON_CONNECT_METHOD(15),
    ALREADY_CONNECTED(16),
    CONNECTION_FAILED(17),
    COULD_NOT_FIND_DEVICE(18),
    QUICK_CONNECT_TIME_OUT(19),
    NOT_CONNECTED(20),
    CONNECTION_DROPPED(21),
    CRC_MISSMATCH(24),
    COULD_NOT_CREATE_TCP_SOCKET(32),
    COULD_NOT_CREATE_UDP_SOCKET(33),
    SETTING_SOCKET_TIMEOUT_FAILED_SEND(34),
    SETTING_SOCKET_TIMEOUT_FAILED_RECEIVE(35),
    COULD_NOT_SEND_BROADCAST(36),
    CONNECTION_TIMED_OUT(37),
    COULD_NOT_ESTABLISH_CONNECTION(38),
    BLUETOOTH_NOT_INITIALISED(64),
    NO_BLUETOOTH_RADIO(65),
    BLUETOOTH_NOT_ENABLED(66),
    BLUETOOTH_CLOSE_FAILED(67);

    private final int value;

        /**
         * Stores the code. Declaration order is not ascending (UNKNOWN_ERROR comes second), so
         * ordinal() differs from getValue().
         */
        JTrampolineErrors (int _value)
        {
        value = _value;
    }

    public int getValue() {
        return value;
    }
}
