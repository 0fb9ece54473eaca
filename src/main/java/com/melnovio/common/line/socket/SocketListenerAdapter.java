/*
 * Base listener that only logs each event under the tag given to its constructor, so a subclass
 * can override just the callbacks it needs.
 */
package com.melnovio.common.line.socket;

import com.tordevio.core.log.LogUtils;

public abstract class SocketListenerAdapter implements SocketListener {
    String tag="";
    public SocketListenerAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void connClose() {
        LogUtils.d(tag,"connClose = ");

    }

    @Override
    public void connFaild(Throwable e) {
       // Interruptions come from cancelled tasks and are logged at debug level, while other
       // failures are logged as warnings.
       if(e instanceof InterruptedException){
           LogUtils.d(tag,"InterruptedException ");
       }else{
           LogUtils.w(tag,"connFaild = "+e);
       }
    }

    @Override
    public void connSuccess(long useTime) {
        LogUtils.d(tag,"connSuccess = ");

    }

    @Override
    public void recv(byte[] data, int offset,int len) {
        LogUtils.i(tag,"recv data length = "+data.toString()+" offset => "+offset+" | szie = "+len);

    }

    @Override
    public void writeSuccess(byte[] request) {
        LogUtils.d(tag,"writeSuccess = "+request.toString());
    }
}
