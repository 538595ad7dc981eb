/*
 * Empty final class that declares no fields or methods of its own.
 */
package com.telsavia.droidcam;

public final class NoAction {
}
