/*
 * Defines a two-method cross-process interface and its Binder plumbing. Callers turn an IBinder
 * into the interface with Stub.asInterface. In the same process this returns the local Stub.
 * Otherwise it returns a Proxy, which writes the interface token and arguments into a Parcel and
 * sends them with a transaction code. The service side extends Stub, and onTransact checks the
 * token, reads the arguments, calls the implementation and writes the reply. The Proxy and
 * onTransact must agree on the codes and on the argument order.
 */
package com.qihoo.gamecenter.sdk.suspend.remote;

public interface IQRemoteService extends android.os.IInterface {

    /**
     * 判断是主程序还是副程序
     */
    public boolean isPrimary(String packagename) throws android.os.RemoteException;

    /**
     * 更新登陆信息
     */
    public void updateLoginedState(String persondata, String auth_token, String extra) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService {
        /**
         * The Proxy sends this as the interface token and enforceInterface checks it. Both
         * processes must use the same string, or the call is rejected before the method runs.
         */
        private static final java.lang.String DESCRIPTOR = "com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Attaching makes queryLocalInterface on this binder return this object, which is how
            // asInterface recognises a same-process implementation.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService interface,
         * generating a proxy if needed.
         */
        public static com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process and was attached with
            // this descriptor.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService))) {
                return ((com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService) iin);
            }
            // The binder belongs to another process, so calls on it are marshalled through a
            // Proxy.
            return new com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers an interface query with the descriptor so a caller can learn which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isPrimary: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isPrimary(_arg0);
                    // Writing the no-exception header before the result lets the Proxy's
                    // readException pass and then read the value.
                    reply.writeNoException();
                    // The boolean crosses as an int. The Proxy treats any nonzero value as true,
                    // so 1 and 0 map back to true and false.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_updateLoginedState: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // The strings are read in the order persondata, auth_token, extra, which
                    // matches the Proxy's writes.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.updateLoginedState(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.qihoo.gamecenter.sdk.suspend.remote.IQRemoteService {
            /**
             * The remote binder that every call on this proxy is sent to.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isPrimary(java.lang.String packagename) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packagename);
                    // Flags 0 makes this a blocking call that waits for the service's reply.
                    mRemote.transact(Stub.TRANSACTION_isPrimary, _data, _reply, 0);
                    // If the service reported an exception, it is rethrown here before the result
                    // is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void updateLoginedState(java.lang.String persondata, java.lang.String auth_token, java.lang.String extra) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(persondata);
                    _data.writeString(auth_token);
                    _data.writeString(extra);
                    mRemote.transact(Stub.TRANSACTION_updateLoginedState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are numbered upward from FIRST_CALL_TRANSACTION, and both sides must use the same
         * numbering.
         */
        static final int TRANSACTION_isPrimary = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateLoginedState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
