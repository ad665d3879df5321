/*
 * Base InvocationHandler for java.lang.reflect.Proxy objects that stand in for originalObject.
 * invoke passes calls straight through while proxyEnabled is false. Otherwise it asks hookBase for
 * a HookHandler for the method and uses that handler, or the original method when none is found.
 * Exceptions are unwrapped or rewrapped so that callers of the proxy see either an exception the
 * method declares or an unchecked one.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class PluginInvocationHandler extends PluginProxyBase implements InvocationHandler {


    public PluginInvocationHandler(Context context) {
        super(context);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        try {
            if (!this.proxyEnabled) {
                // With proxying off, every call reaches the wrapped object unchanged.
                return method.invoke(this.originalObject, args);
            } else {
                HookHandler hookHandler = this.hookBase.findHandler(method);
                // A null handler means the method is not hooked and runs normally on the wrapped
                // object.
                return hookHandler != null ? hookHandler.handle(this.originalObject, method, args) : method.invoke(this.originalObject, args);
            }
        } catch (InvocationTargetException invocationException) {
            // Reflection wraps what the real method threw, so the inner exception is taken out and
            // thrown in its place.
            Throwable e = invocationException.getTargetException();
            // An exception that SafeUtils reports as declared by the method is rethrown as is.
            // Anything else is wrapped in a RuntimeException, because an undeclared checked
            // exception escaping a proxy handler would reach the caller as
            // UndeclaredThrowableException.
            if (e != null && SafeUtils.isDeclaredException(method, e)) {
                throw e;
            } else {
                RuntimeException runtimeException = null;
                if (e != null) {
                    // The message is copied only when non-empty, and the original is kept as the
                    // cause.
                    String msg = e.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        runtimeException = new RuntimeException();
                    } else {
                        runtimeException = new RuntimeException(msg);
                    }
                    runtimeException.initCause(e);
                    throw runtimeException;
                } else {
                    // With no inner exception, the InvocationTargetException itself becomes the
                    // cause.
                    String msg = invocationException.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        runtimeException = new RuntimeException();
                    } else {
                        runtimeException = new RuntimeException(msg);
                    }
                    runtimeException.initCause(invocationException);
                    throw runtimeException;
                }
            }
        } catch (IllegalArgumentException argumentException) {
            IllegalArgumentException wrapped;
            try {
                // Appends the method signature and arguments to the message, giving for example
                // "bad arg DROIDPLUGIN{method[...]args[[a, b]]}". A null method or args shows up
                // as NULL.
                StringBuilder builder = new StringBuilder(" DROIDPLUGIN{");
                if (method != null) {
                    builder.append("method[").append(method.toString()).append("]");
                } else {
                    builder.append("method[").append("NULL").append("]");
                }

                if (args != null) {
                    builder.append("args[").append(Arrays.toString(args)).append("]");
                } else {
                    builder.append("args[").append("NULL").append("]");
                }

                builder.append("}");
                wrapped = new IllegalArgumentException(argumentException.getMessage() + builder.toString(), argumentException);
            } catch (Throwable buildError) {
                // If building the message fails, for example because an argument's toString
                // throws, the plain exception is rethrown instead.
                throw argumentException;
            }
            throw wrapped;
        } catch (Throwable throwable) {
            // Covers anything thrown directly by a hook handler or the lookup, using the same
            // declared-or-wrap rule as above.
            if (SafeUtils.isDeclaredException(method, throwable)) {
                throw throwable;
            } else {
                RuntimeException runtimeException = null;

                String msg = throwable.getMessage();
                if (!TextUtils.isEmpty(msg)) {
                    runtimeException = new RuntimeException(msg);
                }else {
                    runtimeException = new RuntimeException();
                }
                runtimeException.initCause(throwable);
                throw runtimeException;

            }
        }
    }
}
