// Stand-in for the host: names a capability's type through an anonymous subclass.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType p)) throw new IllegalStateException("CapabilityToken without a type: " + getClass());
        Type t = p.getActualTypeArguments()[0];
        if (t instanceof ParameterizedType pt) t = pt.getRawType();
        if (!(t instanceof Class<?> c)) throw new IllegalStateException("CapabilityToken with an unresolved type: " + t);
        return c.getName().replace('.', '/');
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
