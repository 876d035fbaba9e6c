/*
 * Gives each subclass a peer that listens on the subclass's own port and stores into a fresh
 * temporary folder. Before the peer starts, the app settings are set to privacy agreed and an
 * update check just done. After each test the app disconnects first and the peer closes after
 * that.
 */
package com.torvenex.mfiles;

import com.torvenex.mfiles.base.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import peer.Peer;

/** Base of the tests that talk to the peer stand-in on this machine, past the privacy dialog. */
public abstract class PeerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Peer peer;
    protected File peerDir;

    protected abstract int port();

    @Before
    public void startPeer() throws Exception {
        TestSupport.localOnly();
        AppSettings.getInstance().setPrivacyAgreed(true);
        AppSettings.getInstance().setLastUpdateCheckMs(System.currentTimeMillis());
        peerDir = tmp.newFolder();
        peer = new Peer(peerDir);
        peer.listen(port());
    }

    @After
    public void stopPeer() throws Exception {
        TestSupport.disconnect();
        peer.close();
    }
}
