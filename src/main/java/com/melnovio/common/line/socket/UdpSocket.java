package com.melnovio.common.line.socket;

/**
 * The UDP counterpart of SocketClient that Available keeps a slot for; nothing opens one yet.
 */
public class UdpSocket {
}
