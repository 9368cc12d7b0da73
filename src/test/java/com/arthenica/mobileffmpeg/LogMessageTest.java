package com.arthenica.mobileffmpeg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LogMessageTest {
    @Test
    public void callbackGetsPrintableMessage() {
        List<String> printed = new ArrayList<>();
        LogCallback callback = message -> printed.add(message.toString());
        callback.apply(new LogMessage(7L, Level.AV_LOG_WARNING, " low disk "));
        assertEquals("LogMessage{executionId=7, level=AV_LOG_WARNING, text=' low disk '}", printed.get(0));
    }
}
