/*
 * Mirrors the platform class android.os.IRemoteCallback$Stub. A static block reads that class's
 * interface descriptor and sendResult transaction code by reflection. Each Stub instance owns a
 * Binder whose onTransact decodes those transactions and forwards the Bundle to sendResult.
 * Subclasses override sendResult to receive results, and asBinder hands out the Binder so it can
 * be passed to another process.
 */
package com.motorola.camera.env;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;

public interface IRemoteCallback {

    abstract class Stub {

        private static final String TAG = "MD_IRemoteCallbk.Stub";

        private static final String CLASS_STUB = "android.os.IRemoteCallback$Stub";

        private static final String FIELD_DESC_NAME = "DESCRIPTOR";

        private static final String FIELD_TRANSACTION_sendResult =
                "TRANSACTION_sendResult";

        private static String DESCRIPTOR;

        private static int TRANSACTION_sendResult;

        private Binder mBinder;

        static {
            // Any reflection failure is only logged, leaving DESCRIPTOR null and
            // TRANSACTION_sendResult at 0.
            try {
                final Class<?> stubKlazz = Class.forName(CLASS_STUB);

                Field descriptorField = stubKlazz.getDeclaredField(FIELD_DESC_NAME);
                // setAccessible lets the static reads succeed even when the fields are not public.
                descriptorField.setAccessible(true);
                DESCRIPTOR = (String) descriptorField.get(null);


                Field sendResultTransactionField = stubKlazz
                        .getDeclaredField(FIELD_TRANSACTION_sendResult);
                sendResultTransactionField.setAccessible(true);
                TRANSACTION_sendResult = sendResultTransactionField.getInt(null);

            } catch (Throwable t) {
                Log.w(TAG, "unable to initialize class");
            }
        }

        public Stub() {
            mBinder = new Binder() {
                @Override
                public boolean onTransact(int code, android.os.Parcel data,
                        android.os.Parcel reply,
                        int flags) throws RemoteException {
                    // The sendResult parcel holds the interface token, then an int flag; a nonzero
                    // flag means a parceled Bundle follows, and zero means the result is null.
                    if (code == TRANSACTION_sendResult) {
                        data.enforceInterface(DESCRIPTOR);
                        android.os.Bundle result;
                        if ((0 != data.readInt())) {
                            result = android.os.Bundle.CREATOR.createFromParcel(data);
                        } else {
                            result = null;
                        }
                        Stub.this.sendResult(result);
                        return true;
                    } else if (code == INTERFACE_TRANSACTION) {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    } else {
                        // Any other code falls through to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            };
        }

        public IBinder asBinder() {
            return mBinder;
        }

        /**
         * onTransact calls this with the decoded Bundle, which is null when the sender wrote a
         * zero flag; the base version ignores the result.
         */
        public void sendResult(Bundle data) throws RemoteException {
        }
    }
}
