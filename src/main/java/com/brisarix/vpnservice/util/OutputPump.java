/*
 * A thread that passes each line of a stream to a LineListener, which runs on this pump's thread.
 */
package com.brisarix.vpnservice.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a process stream line by line and hands each line to a listener, until the stream ends
 * or the pump is stopped.
 */
public class OutputPump extends Thread {

    public interface LineListener {
        void onLine(String line);
    }

    private final InputStream input;
    private final LineListener listener;
    /**
     * volatile, so a stop set from another thread is seen by the reading loop.
     */
    private volatile boolean stopped;

    public OutputPump(InputStream input, LineListener listener) {
        this.input = input;
        this.listener = listener;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void run() {
        // Closing the reader at the end of the loop also closes the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            String line;
            // The flag is checked only between lines, so a pump blocked in readLine stops only
            // when the next line comes or the stream closes.
            while (!stopped && (line = reader.readLine()) != null) {
                listener.onLine(line);
            }
        } catch (IOException e) {
            // the process closed its stream
        }
    }
}
