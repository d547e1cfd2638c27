/*
 * Serves each full HTTP request as one JSON-RPC call over a Netty channel and closes the
 * connection after replying. channelRead first stores the peer IP in JRpcServer, where AuthManager
 * reads it for lockouts. It then runs the request body through JRpcServer.handleRequest and sends
 * the result as a 200 JSON response via writeJSON. Other message types only update the stored
 * address.
 */
package com.i2.dto.jsonrpc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class HttpsSeverHandler extends ChannelInboundHandlerAdapter {
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        JRpcServer.getInstance().setClientAddress(socketAddress.getAddress().getHostAddress());
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest req = (FullHttpRequest) msg;
            // Both streams wrap the same buffer: reading advances its reader index past the
            // request, and the output stream appends the reply after it. Once the request has been
            // read in full, the readable bytes left are exactly the reply, which writeJSON sends
            // and measures for Content-Length.
            try (InputStream is = new ByteBufInputStream(req.content());
                 OutputStream os = new ByteBufOutputStream(req.content())) {
                JRpcServer.getInstance().handleRequest(is, os);
                writeJSON(ctx, req.content());
                ctx.flush();
            }
        }
    }

    /**
     * 写回Json数据
     */
    private static void writeJSON(ChannelHandlerContext ctx, ByteBuf content) {
        if (ctx.channel().isWritable()) {
            FullHttpResponse msg;
            if (content != null) {
                msg = new DefaultFullHttpResponse(
                        HttpVersion.HTTP_1_1,
                        HttpResponseStatus.OK,
                        content);
                msg.headers().set("Content-Type", "application/json; charset=utf-8");
            } else {
                msg = new DefaultFullHttpResponse(
                        HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            }

            if(msg.content() != null) {
                msg.headers().set("Content-Length", msg.content().readableBytes());
            }
            // Closing after the write means each connection carries one request; when the channel
            // is not writable, nothing is sent and the connection stays open.
            ctx.write(msg).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
