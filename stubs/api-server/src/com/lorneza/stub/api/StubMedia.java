/*
 * Part of the stand-in of the app's REST API (stubs/api-server) for local runs and tests:
 * one stored file (avatar, question or answer media), served back with HTTP Range support.
 */
package com.lorneza.stub.api;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

final class StubMedia {
    final int id;
    /** 1 image, 2 video, 3 audio (the app's media type codes). */
    final int kind;
    final String contentType;
    final String extension;
    final byte[] data;
    final int width;
    final int height;

    StubMedia(int id, int kind, String contentType, String extension, byte[] data, int width, int height) {
        this.id = id;
        this.kind = kind;
        this.contentType = contentType;
        this.extension = extension;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    String path() {
        return "/media/" + id + extension;
    }

    /** Answers GET / HEAD, the whole file or the one byte range asked for. */
    void send(HttpExchange exchange) throws IOException {
        int length = data.length;
        int from = 0;
        int to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A list of several ranges is not served: the Range header is then ignored and the whole
        // file goes out with 200, which HTTP permits.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).trim().split("-", -1);
            try {
                if (ends[0].isEmpty()) {
                    from = Math.max(0, length - Integer.parseInt(ends[1]));
                } else {
                    from = Integer.parseInt(ends[0]);
                    if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
                }
            } catch (NumberFormatException e) {
                from = length;
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        int count = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, count);
        }
    }
}
