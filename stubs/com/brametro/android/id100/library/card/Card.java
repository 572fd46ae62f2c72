// Stand-in for the USB health-card reader's library (com.brametro.android.id100.library), which no
// registry serves: the base type of the cards its helpers read.
package com.brametro.android.id100.library.card;

/**
 * A card read by a {@link CardHelper}. Each supported card type extends it with its data.
 */
public abstract class Card {
}
