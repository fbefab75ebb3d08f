/*
 * Adapts the picker library's OnTimeSetListener to the simpler TimeSetListener with a dynamic
 * proxy. createProxy returns an object that implements the library interface. Each call on it
 * lands in invoke, which passes onTimeSet on as three ints.
 */
package app.util2;

import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class TimeSetProxy implements InvocationHandler {
    private TimeSetListener listener = null;

    public TimeSetProxy(TimeSetListener listener) {
        this.listener = listener;
    }


    public static Object createProxy(TimeSetListener listener) {
        return Proxy.newProxyInstance(TimeSetProxy.class.getClassLoader(), new Class[]{TimePickerDialog.OnTimeSetListener.class}, new TimeSetProxy(listener));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Log.i("TimeSetListenerProxy", "invoke: method=" + method);
        // Needs more than three arguments because args[0] is skipped and args[1] to args[3] give
        // hour, minute and second; any slot that is not an Integer becomes 0. Calls to other
        // methods are only logged.
        if ("onTimeSet".equals(method.getName()) && args.length > 3 && listener != null) {
            int hourOfDay = args[1] instanceof Integer ? (Integer) args[1] : 0;
            int minute = args[2] instanceof Integer ? (Integer) args[2] : 0;
            int second = args[3] instanceof Integer ? (Integer) args[3] : 0;
            Log.i("TimeSetListenerProxy", "onTimeSet: hourOfDay={}, minute={}, second={}", hourOfDay, minute, second);
            listener.onTimeSet(hourOfDay, minute, second);
        }
        // Null is returned for every call.
        return null;
    }

    public interface TimeSetListener {
        void onTimeSet(int hourOfDay, int minute, int second);
    }
}
