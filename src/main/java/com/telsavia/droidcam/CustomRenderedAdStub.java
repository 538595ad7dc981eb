/*
 * Binder stub that turns transaction codes 1 to 5 into calls on the abstract CustomRenderedAd
 * methods and writes their replies. It gives the interface descriptor to the base class.
 */
package com.telsavia.droidcam;

import android.os.Parcel;

public abstract class CustomRenderedAdStub extends BinderStub implements CustomRenderedAd {
           public CustomRenderedAdStub() {
               super("com.google.android.gms.ads.internal.customrenderedad.client.ICustomRenderedAd");
           }

           @Override
           public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
               // Codes 1 and 2 reply with no exception followed by a string. Code 3 reads a
               // callback binder from data. Codes 4 and 5 take no arguments. Each method runs
               // before writeNoException, so an exception it throws escapes with no reply written.
               // Any other code returns false, meaning unhandled.
               switch (code) {
                   case 1:
                       String result = getType();
                       reply.writeNoException();
                       reply.writeString(result);
                       break;
                   case 2:
                       String result2 = getContent();
                       reply.writeNoException();
                       reply.writeString(result2);
                       break;
                   case 3:
                       setCallback(AdCallback.Stub.asInterface(data.readStrongBinder()));
                       reply.writeNoException();
                       break;
                   case 4:
                       recordClick();
                       reply.writeNoException();
                       break;
                   case 5:
                       recordImpression();
                       reply.writeNoException();
                       break;
                   default:
                       return false;
               }
               return true;
           }
       }
