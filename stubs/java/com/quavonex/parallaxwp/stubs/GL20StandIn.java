// Stand-in for the phone's OpenGL ES 2.0 renderer, which does not exist off a device: it draws nothing and
// answers only what libGDX needs to build the textures, meshes and shaders of the wallpaper's drawing.
package com.quavonex.parallaxwp.stubs;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

public class GL20StandIn implements InvocationHandler {

    private int lastHandle = 0;

    public static GL20 create() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, new GL20StandIn());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glCreateShader":
            case "glCreateProgram":
            case "glGenBuffer":
            case "glGenTexture":
                return ++lastHandle;
            case "glGetIntegerv":
                if ((Integer) args[0] == GL20.GL_MAX_TEXTURE_IMAGE_UNITS) {
                    ((IntBuffer) args[1]).put(0, 2);
                }
                return null;
            case "glGetShaderiv":
            case "glGetProgramiv":
                if ((Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS) {
                    ((IntBuffer) args[2]).put(0, 1);
                }
                return null;
            default:
                Class<?> type = method.getReturnType();
                return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false
                        : type == float.class ? (Object) 0f : type == String.class ? "" : null;
        }
    }
}
