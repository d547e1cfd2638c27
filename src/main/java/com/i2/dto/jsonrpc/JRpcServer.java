/*
 * Holds one jsonrpc4j server that answers both service interfaces, and a netty server in front of
 * it over HTTPS. start binds the listener; each accepted connection runs through TLS, HTTP
 * decoding and aggregation before reaching HttpsSeverHandler. Down undoes start. clientAddress is
 * shared state that any thread may set and read.
 */
package com.i2.dto.jsonrpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.JsonRpcBasicServer;
import com.googlecode.jsonrpc4j.ProxyUtil;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandler;
import com.i2.dtov2.jsonrpc.server.JsonRpcHandlerImpl;
import com.i2.util.SystemConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The agent's JSON-RPC server: HTTPS through netty, one request per connection, answered by
 * jsonrpc4j. It listens on system.conf rpc_host:rpc_port, by default 127.0.0.1:58087.
 */
public class JRpcServer {
    private static final Logger logger = LogManager.getLogger(JRpcServer.class.getName());
    /**
     * Built eagerly at class load, so the composite handler and its SyncServiceImpl exist before
     * start is ever called.
     */
    private static final JRpcServer INSTANCE = new JRpcServer();

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 58087;
    /**
     * 64 MiB, 67,108,864 bytes: the largest request body the aggregator will join; a larger one is
     * rejected before reaching the RPC server.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    private final JsonRpcBasicServer rpcServer;
    /**
     * volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile String clientAddress;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel channel;

    private JRpcServer() {
        // the v1 SyncService and the v2 JsonRpcHandler on one port; their wire names do not clash
        Object handler = ProxyUtil.createCompositeServiceProxy(JRpcServer.class.getClassLoader(),
                new Object[]{new SyncServiceImpl(), new JsonRpcHandlerImpl()},
                new Class<?>[]{SyncService.class, JsonRpcHandler.class}, true);
        rpcServer = new JsonRpcBasicServer(new ObjectMapper(), handler);
        rpcServer.setInterceptorList(Collections.singletonList(new DtoInterceptor()));
    }

    public static JRpcServer getInstance() {
        return INSTANCE;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void handleRequest(InputStream is, OutputStream os) throws IOException {
        // Runs synchronously on the calling thread: reads one request from is and writes the reply
        // to os.
        rpcServer.handleRequest(is, os);
    }

    public synchronized void start() throws IOException {
        final SSLContext sslContext;
        try {
            sslContext = SSLContextFactory.getSslContext();
        } catch (Exception e) {
            // A context that cannot be built stops start before any event loop exists.
            throw new IOException(e);
        }
        String host = SystemConfig.getInstance().getConfigByKey("rpc_host");
        String port = SystemConfig.getInstance().getConfigByKey("rpc_port");
        // One boss thread accepts connections; the worker group, sized by netty's default, runs
        // the TLS and HTTP handlers.
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Each connection needs its own engine, since an SSLEngine holds the state
                        // of one session; server mode makes this side answer the handshake.
                        SSLEngine engine = sslContext.createSSLEngine();
                        engine.setUseClientMode(false);
                        ch.pipeline().addLast(new SslHandler(engine))
                                .addLast(new HttpServerCodec())
                                .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                                .addLast(new HttpsSeverHandler());
                    }
                });
        try {
            channel = bootstrap.bind(host.isEmpty() ? DEFAULT_HOST : host,
                    port.isEmpty() ? DEFAULT_PORT : Integer.parseInt(port)).sync().channel();
            logger.info("JSON-RPC server listening on " + channel.localAddress());
        } catch (Exception e) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw new IOException(e);
        }
    }

    /**
     * Stops listening and waits for the event loops to end.
     */
    public synchronized void Down() throws InterruptedException {
        // Closing the channel first stops new connections before the loops end; each sync waits
        // for its step to finish.
        if (channel != null) {
            channel.close().sync();
            channel = null;
        }
        // bossGroup is null only before start, and start creates both groups together, so checking
        // one covers both.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully().sync();
            workerGroup.shutdownGracefully().sync();
        }
    }
}
