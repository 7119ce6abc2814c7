package com.alnora.hbqhd.total.network;

public interface ServerConnectionReturn {
    void ServerConnectionReturn(IOStatusObject ioStatusObject);
}
