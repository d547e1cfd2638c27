/*
 * Receives keep-alive responses for an etcd lease and, when the stream fails or completes, calls
 * EtcdUtils.registry() again if it was built for the registration lease; normal responses are
 * ignored.
 */
package com.i2.dtov2.etcd;

import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveStreamObserver implements StreamObserver<LeaseKeepAliveResponse> {

    private static final Logger logger = LoggerFactory.getLogger(KeepAliveStreamObserver.class);
    /**
     * When false, onError only logs and onCompleted does nothing.
     */
    private boolean isRegistry;

    public KeepAliveStreamObserver(boolean isRegistry) {
        this.isRegistry = isRegistry;
    }

    @Override
    public void onNext(LeaseKeepAliveResponse leaseKeepAliveResponse) {
    }

    @Override
    public void onError(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
        if(isRegistry){
            EtcdUtils.registry();
        }
    }

    @Override
    public void onCompleted() {
        if(isRegistry){
            logger.warn("The lease used for registration has expired!");
            EtcdUtils.registry();
        }
    }

}
