package com.brimemex.utils.pusk;

import com.brimemex.utils.pusk.utils.Utils;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** B9: the Windows services run their sc commands through Utils.createAndRunProcess, which is tried here with a plain command */
class ServicesTest {

    @Test // an output larger than the pipe holds is returned, not cut off by the timeout
    void longCommandOutputIsReturned() throws Exception {
        // seq prints 30000 lines, more than a pipe buffer holds. The test needs seq on the PATH.
        String out = Utils.createAndRunProcess(List.of("seq", "30000"));
        assertTrue(out.contains("30000"));
    }
}
