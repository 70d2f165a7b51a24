/*
 * Covers two QlinkUtil helpers: the uin encoding used in hotspot names, and the numbering of file
 * names that are already taken.
 */
package com.tencent.qlink.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class QlinkUtilTest {

    /** The id in a hotspot name ("QQ_Pi_" + encodeId(uin)) decodes back to the uin; other text gives 0. */
    @Test
    public void idEncodingRoundTrips() {
        assertEquals(10001L, QlinkUtil.decodeId(QlinkUtil.encodeId(10001L)));
        // Text that is not an encoded id, and null, both decode to 0 rather than throwing.
        assertEquals(0L, QlinkUtil.decodeId("Pi_1"));
        assertEquals(0L, QlinkUtil.decodeId(null));
    }

    /**
     * A taken name gets "(1)", "(2)"… before its extension; a dot in the folder's name is no
     * extension; a free name stays.
     */
    @Test
    public void uniqueFilePathNumbersTakenNames() throws Exception {
        // The temp folder's name contains a dot, so the case of b checks that the folder's dot is
        // not taken as an extension.
        File dir = Files.createTempDirectory("qlink.recv").toFile();
        for (String name : new String[] {"a.txt", "a(1).txt", "b"}) {
            new File(dir, name).createNewFile();
        }
        // a.txt and a(1).txt are taken, so numbering goes on to a(2).txt. b has no extension and
        // becomes b(1). c.txt is free and comes back as it is.
        assertEquals(new File(dir, "a(2).txt").getPath(), QlinkUtil.getUniqueFilePath(new File(dir, "a.txt").getPath()));
        assertEquals(new File(dir, "b(1)").getPath(), QlinkUtil.getUniqueFilePath(new File(dir, "b").getPath()));
        assertEquals(new File(dir, "c.txt").getPath(), QlinkUtil.getUniqueFilePath(new File(dir, "c.txt").getPath()));
    }
}
