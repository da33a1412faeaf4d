/*
 * Stand-in for the outside net.commustru.fstru structure library, which can't be had here: a
 * structure writes itself into an FStruEncoder. Only the member msg.MSG calls.
 */
package net.commustru.fstru;

import java.io.IOException;

public interface FStruct {
	void serialize(FStruEncoder encoder) throws IOException;
}
