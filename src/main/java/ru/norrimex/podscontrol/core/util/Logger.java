package ru.norrimex.podscontrol.core.util;

public class Logger {
    public enum LoggerMode {
        None, Debug
    }

    private static LoggerMode mode = LoggerMode.None;

    public static void setMode(LoggerMode newMode) {
        mode = newMode;
    }

    public static void log(String str) {
        // Logging is off by default. Only Debug mode prints, and it prefixes each line with the
        // calling class and method.
        if (!mode.equals(LoggerMode.Debug)) return;
        System.out.println(getMetaInfoByClassCaller("log") + ": " + str);
    }

    //Получает информацию об объекте и методе, который вызвал метод methodName.
    private static String getMetaInfoByClassCaller(String methodName) {
        // The frame right after Logger.<methodName> belongs to whoever called it. This relies on
        // log calling this method directly and passing its own name.
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        for (int i=0; i<traceElements.length; i++) {
            //Если этот метод, то метод, который инициализировал его будет на строку ниже.
            if (traceElements[i].getClassName().equals(Logger.class.getName()) && traceElements[i].getMethodName().equals(methodName)) {
                StackTraceElement traceElement = traceElements[i + 1]; //Тот, кто вызвал нашу функцию.
                String className = "UNKNOWN";
                try {
                    // If the class named in the frame cannot be loaded, the class part stays
                    // "UNKNOWN".
                    className = Class.forName(traceElement.getClassName()).getSimpleName();
                } catch (ClassNotFoundException ignored) { }
                return "Class '" + className + "', method '" + traceElement.getMethodName() + "'";
            }
        }
        return "Class 'UNKNOWN', method 'UNKNOWN'";
    }
}
