package com.d.tokenizer;

import java.io.IOException;

/**
 * A task that may throw an IOException.
 */
public interface IOTask {
    public void perform() throws IOException;
}
