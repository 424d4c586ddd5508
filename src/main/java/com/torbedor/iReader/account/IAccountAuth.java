/*
 * Binder interface for the account's authorization calls. Stub receives transactions in the
 * serving process and routes each one to its own abstract methods, while Proxy packs the same
 * calls into parcels for a remote binder. Both sides share the descriptor and the transaction
 * codes, and the parcel layout must match on each side: the interface token, the app id, an
 * optional int, then for the auth calls a boolean int followed by the token's fields in AuthToken
 * order.
 */
package com.torbedor.iReader.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface that {@link AccountService} offers to other apps: the account's uid and
 * authorization for a given app id. The token arguments are filled in by the service ("out").
 */
public interface IAccountAuth extends IInterface {

    String getUID(String appId) throws RemoteException;

    String getUserAuth(String appId) throws RemoteException;

    String getTorbedorUID(String appId) throws RemoteException;

    void enbaleShowLogin(boolean enable) throws RemoteException;

    boolean authByToken(String appId, boolean forceUpdate, AuthToken token) throws RemoteException;

    boolean authByCode(String appId, AuthToken token) throws RemoteException;

    abstract class Stub extends Binder implements IAccountAuth {

        private static final String DESCRIPTOR = "com.torbedor.iReader.account.IAccountAuth";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION. The range check in onTransact
         * relies on getUID being the lowest and authByCode the highest, so a new call must stay
         * inside that range or widen it.
         */
        static final int TRANSACTION_getUID = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getUserAuth = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTorbedorUID = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_enbaleShowLogin = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_authByToken = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_authByCode = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the implementation itself when the binder lives in
         * this process. Otherwise it returns a Proxy that packs each call into a parcel.
         */
        public static IAccountAuth asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAccountAuth) {
                return (IAccountAuth) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers with the descriptor so callers can check which
            // interface the binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the six calls go to Binder's default handling.
            if (code < TRANSACTION_getUID || code > TRANSACTION_authByCode) {
                return super.onTransact(code, data, reply, flags);
            }
            // Data whose interface token is not this descriptor is rejected here. Every call's
            // parcel starts with an app id string, including enbaleShowLogin, whose Proxy writes a
            // null one.
            data.enforceInterface(DESCRIPTOR);
            String appId = data.readString();
            AuthToken token;
            switch (code) {
                case TRANSACTION_getUID:
                    reply.writeNoException();
                    reply.writeString(getUID(appId));
                    return true;
                case TRANSACTION_getUserAuth:
                    reply.writeNoException();
                    reply.writeString(getUserAuth(appId));
                    return true;
                case TRANSACTION_getTorbedorUID:
                    reply.writeNoException();
                    reply.writeString(getTorbedorUID(appId));
                    return true;
                case TRANSACTION_enbaleShowLogin:
                    // The int after the app id is the flag, and any nonzero value means true.
                    enbaleShowLogin(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_authByToken:
                    boolean force = data.readInt() != 0;
                    // A fresh token is handed to the implementation to fill. After the boolean
                    // result, its fields are written back, and the Proxy reads them into the
                    // caller's token.
                    token = new AuthToken();
                    boolean byToken = authByToken(appId, force, token);
                    reply.writeNoException();
                    reply.writeInt(byToken ? 1 : 0);
                    token.writeToParcel(reply, 0);
                    return true;
                // Only authByCode can reach this branch, because the range check above turns away
                // every other code.
                default:
                    token = new AuthToken();
                    boolean byCode = authByCode(appId, token);
                    reply.writeNoException();
                    reply.writeInt(byCode ? 1 : 0);
                    token.writeToParcel(reply, 0);
                    return true;
            }
        }

        private static class Proxy implements IAccountAuth {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes the token, the app id and the optional int, sends the call synchronously with
             * flags 0, and rethrows any exception the remote side wrote. The data parcel is
             * recycled here; the reply comes back unread, and the caller must recycle it.
             */
            private Parcel call(int code, String appId, Integer arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    if (arg != null) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            private String callString(int code, String appId) throws RemoteException {
                Parcel reply = call(code, appId, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private boolean callAuth(int code, String appId, Integer arg, AuthToken token) throws RemoteException {
                Parcel reply = call(code, appId, arg);
                try {
                    boolean ret = reply.readInt() != 0;
                    // Reads the token fields in the order Stub wrote them, overwriting the
                    // caller's token in place.
                    token.readFromParcel(reply);
                    return ret;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getUID(String appId) throws RemoteException {
                return callString(TRANSACTION_getUID, appId);
            }

            @Override
            public String getUserAuth(String appId) throws RemoteException {
                return callString(TRANSACTION_getUserAuth, appId);
            }

            @Override
            public String getTorbedorUID(String appId) throws RemoteException {
                return callString(TRANSACTION_getTorbedorUID, appId);
            }

            @Override
            public void enbaleShowLogin(boolean enable) throws RemoteException {
                // The reply carries only the exception header, so it is recycled at once.
                call(TRANSACTION_enbaleShowLogin, null, enable ? 1 : 0).recycle();
            }

            @Override
            public boolean authByToken(String appId, boolean forceUpdate, AuthToken token) throws RemoteException {
                return callAuth(TRANSACTION_authByToken, appId, forceUpdate ? 1 : 0, token);
            }

            @Override
            public boolean authByCode(String appId, AuthToken token) throws RemoteException {
                return callAuth(TRANSACTION_authByCode, appId, null, token);
            }
        }
    }
}
