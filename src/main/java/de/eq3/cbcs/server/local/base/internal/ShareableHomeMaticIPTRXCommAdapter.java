package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;

import org.vertx.java.core.shareddata.Shareable;

/**
 * LocalServer version of {@link HomeMaticIPTRXCommAdapter}. Is used because of
 * some sharing mechanism of Vert.x.
 *
 * @see HomeMaticIPTRXCommAdapter
 */
public class ShareableHomeMaticIPTRXCommAdapter extends HomeMaticIPTRXCommAdapter implements Shareable {
   /**
    * Implementing Shareable lets Vert.x keep this adapter in its shared data structures.
    */
   public ShareableHomeMaticIPTRXCommAdapter(ICommDevice commDevice) throws Exception {
      super(commDevice);
   }
}
