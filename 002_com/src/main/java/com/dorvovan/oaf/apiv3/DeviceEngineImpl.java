/*
 * Hands an app the hardware and card-handling objects of the terminal through one engine. A static
 * block runs the Ddi system init once per class load. The constructor then stores the application
 * context in a static field shared by every engine, starts the service manager and launches a
 * background startup task. Each getter builds its implementation lazily: it loads a class by name,
 * calls its constructor through createInstance, and caches the result in a static field or in a
 * map keyed by slot, port or app name. Device info is gathered from Ddi calls, system properties,
 * /proc/version and a per-model table.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.executor.EngineConfig;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.xinguodu.ddiinterface.Ddi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private. Its cached objects sit in static fields, so every instance of this engine
 * returns the same objects once they are created.
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * Singletons created lazily. Each stays null until its getter first builds it. After a failed
     * build it is still null, so the next call tries again.
     */
    private static Beeper beeper;
    private static LEDDriver ledDriver;
    private static Printer printer;
    private static CardReader cardReader;
    private static M1CardHandler m1CardHandler;
    private static DesfireHandler desfireHandler;
    private static UltralightCCardHandler ultralightCCardHandler;
    private static Rf15693CardHandler rf15693CardHandler;
    private static PinPad pinPad;
    private static NumberKeyborad numberKeyborad;
    private static HSMDevice hsmDevice;
    private static Scanner scanner;
    private static Scanner2 scanner2;
    private static FaceDevice faceDevice;
    private static Platform platform;
    /**
     * Keyed by port number, with one driver per port, created on first request.
     */
    private static Map<Integer, SerialPortDriver> serialPortDrivers = new HashMap<>();
    /**
     * One CPU card handler per card slot. A null slot never becomes a key, because the getter
     * returns null before it touches the map.
     */
    private static Map<CardSlotTypeEnum, CPUCardHandler> cpuCardHandlers = new HashMap<>();
    private static Map<CardSlotTypeEnum, MemoryCardHandler> memoryCardHandlers = new HashMap<>();
    /**
     * One EMV handler per app name. Null and empty names are rejected before any lookup.
     */
    private static Map<String, EmvHandler> emvHandlers = new HashMap<>();
    /**
     * Application context shared by all instances. The constructor sets it, and every getter and
     * both install tasks read it.
     */
    private static Context context = null;

    static {
        // Runs once when the class loads, before any constructor. The Ddi init and timeout
        // therefore happen before any getter can run.
        Ddi.ddi_ddi_sys_init();
        //set a long time out
        Ddi.ddi_sys_set_timeout(30000);
        // Calling the singleton here forces it to be created during class loading rather than on
        // first use inside some getter.
        SmartPOSJni.getInstance();
        //make sure the shared executor exists
        EngineConfig.getExecutor();
    }
    /**
     * Declared after the static block. Static fields initialize in textual order, which is
     * harmless here because the block does not touch this map.
     */
    private static Map<String, EmvHandler2> emvHandlers2 = new HashMap<>();

    /**
     * A null context leaves any previously stored context in place, so an engine built without one
     * reuses the context of an earlier engine. A non-null context replaces the stored one with its
     * application context, which outlives any activity passed in.
     */
    public DeviceEngineImpl(Context context) {
        if (context != null)
            DeviceEngineImpl.context = context.getApplicationContext();
        // Receives the context exactly as passed, not the application context stored above.
        ServiceManager.getInstance().init(context);
        // Read from the static field, so this depends on some engine having stored a context.
        final String packageName = DeviceEngineImpl.context.getPackageName();
        LogUtils.debug("Package name:{}", packageName);
        //run the startup task in the background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each construction starts a new thread and a new StartupTask. Nothing joins or
                // waits on that thread, so getters may run before startup finishes.
                StartupTask task = new StartupTask();
                // StartupConfig is an inner class, so it has to be created through the task
                // instance it belongs to.
                StartupTask.StartupConfig config = task.new StartupConfig();
                config.setPackageName(packageName);
                // Config info comes from the task itself. The package name was captured before the
                // thread started, so the final local variable is safe to read here.
                config.setConfigInfo(task.getConfigInfo());
                task.getStartupHandler().start(config);
            }
        }).start();
    }

    /**
     * Builds an object from the constructor whose parameter types match parameterTypes exactly.
     * Each caller's type array must therefore mirror the target constructor, for example
     * {Context.class, int.class} for the serial driver. setAccessible lets it call a non-public
     * constructor. Any reflection failure is printed and yields null, including an exception
     * thrown inside the constructor, which arrives wrapped as InvocationTargetException.
     */
    private <T> T createInstance(Class<T> aClass, Class<?>[] parameterTypes, Object[] initargs) {
        T instance = null;
        try {
            Constructor<T> declaredConstructor = aClass.getDeclaredConstructor(parameterTypes);
            declaredConstructor.setAccessible(true);
            Object object = declaredConstructor.newInstance(initargs);
            instance = aClass.cast(object);
            declaredConstructor.setAccessible(false);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return instance;
    }

    @Override
    public Beeper getBeeper() {
        // The null check and the creation both run while holding this engine's lock, so two
        // threads calling it on one engine do not both construct an object. Class.forName returns
        // Class<?>, so createInstance yields an Object and Beeper.class.cast converts it. A null
        // result passes through the cast unchanged.
        synchronized (this) {
            if (beeper == null) {
                try {
                    beeper = Beeper.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.a.a"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return beeper;
    }

    @Override
    public LEDDriver getLEDDriver() {
        synchronized (this) {
            // A missing class is swallowed without logging, so ledDriver stays null and the caller
            // receives null.
            if (ledDriver == null) {
                try {
                    ledDriver = LEDDriver.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.b.a"), new Class[]{Context.class}, new Context[]{context}));

                } catch (ClassNotFoundException e) {

                }
            }
        }
        return ledDriver;
    }

    @Override
    public Printer getPrinter() {
        synchronized (this) {
            if (printer == null) {
                try {
                    printer = Printer.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return printer;
    }

    @Override
    public SerialPortDriver getSerialPortDriver(int port) {
        synchronized (this) {
            // The int port autoboxes to an Integer key. A null result from createInstance is
            // stored as well; because get then returns null, the next call tries again.
            if (serialPortDrivers.get(port) == null) {
                try {
                    // Both parameter types are given so that the two-argument constructor is
                    // chosen. The int value travels boxed in the Object array and is unboxed by
                    // reflection.
                    SerialPortDriver serialPortDriver = SerialPortDriver.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.f.a"), new Class[]{Context.class, int.class}, new Object[]{context, port}));
                    serialPortDrivers.put(port, serialPortDriver);
                } catch (ClassNotFoundException e) {

                }
            }
        }
        // Read after the lock is released. The value was written inside the lock on this call or
        // an earlier one.
        return serialPortDrivers.get(port);
    }

    @Override
    public CardReader getCardReader() {
        synchronized (this) {
            if (cardReader == null) {
                try {
                    cardReader = CardReader.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.reader.DeviceCardReader"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return cardReader;
    }

    @Override
    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum instance) {
        synchronized (this) {
            // A null slot returns null before any map access, so the map never receives a null
            // key.
            if (instance == null) {
                return null;
            }
            if (cpuCardHandlers.get(instance) == null) {
                try {
                    // The slot is passed to the constructor, so each handler is tied to the slot
                    // it was created for.
                    CPUCardHandler cpuCardHandler = CPUCardHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.cpu.CpuCardHandlerImpl"), new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{context, instance}));
                    cpuCardHandlers.put(instance, cpuCardHandler);
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return cpuCardHandlers.get(instance);
    }

    @Override
    public M1CardHandler getM1CardHandler() {
        synchronized (this) {
            if (m1CardHandler == null) {
                try {
                    m1CardHandler = M1CardHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return m1CardHandler;
    }

    @Override
    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum instance) {

        synchronized (this) {
            if (instance == null) {
                return null;
            }
            // Same per-slot caching as the CPU handlers, in a separate map, so a slot can have one
            // handler of each kind.
            if (memoryCardHandlers.get(instance) == null) {

                try {
                    MemoryCardHandler memoryCardHandler = MemoryCardHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl"), new Class[]{Context.class, CardSlotTypeEnum.class}, new Object[]{context, instance}));
                    memoryCardHandlers.put(instance, memoryCardHandler);
                } catch (ClassNotFoundException e) {

                }
            }
        }


        return memoryCardHandlers.get(instance);
    }

    @Override
    public DesfireHandler getDesfireHandler() {
        synchronized (this) {
            if (desfireHandler == null) {
                try {
                    desfireHandler = DesfireHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return desfireHandler;
    }

    @Override
    public PinPad getPinPad() {
        synchronized (this) {
            if (pinPad == null) {
                try {
                    pinPad = PinPad.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.externalpinpad.PinPadImpl"), new Class[]{Context.class}, new Context[]{context}));

                } catch (ClassNotFoundException e) {

                }
            }
        }
        return pinPad;
    }

    @Override
    public NumberKeyborad getNumberKeyborad() {
        // Logged at error level on every call, even when the keyboard is already cached.
        LogUtils.error("getNumberKeyborad");
        synchronized (this) {
            // There are no braces, so the try block alone forms the body of the if.
            if (numberKeyborad == null)
                try {
                    numberKeyborad = NumberKeyborad.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.c.a"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    LogUtils.error("ClassNotFoundException");
                }
        }
        return numberKeyborad;
    }

    @Override
    public EmvHandler getEmvHandler(String appName) {
        LogUtils.error("getEmvHandler");
        synchronized (this) {
            // The EMV, scanner and face getters refuse to run without a stored context and throw.
            // The other getters pass whatever context is stored straight to the constructor.
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            // Null and empty names both return null here, so no handler is ever cached under an
            // empty key.
            if (TextUtils.isEmpty(appName)) {
                return null;
            }
            if (emvHandlers.get(appName) == null) {
                try {
                    // Each app name gets its own handler. The name is passed to the constructor as
                    // well as used as the map key.
                    EmvHandler emvHandler = EmvHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl"), new Class[]{Context.class, String.class}, new Object[]{context, appName}));
                    emvHandlers.put(appName, emvHandler);
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return emvHandlers.get(appName);
    }

    @Override
    public EmvHandler2 getEmvHandler2(String appName) {
        LogUtils.error("getEmvHandler2");
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (TextUtils.isEmpty(appName)) {
                return null;
            }
            if (emvHandlers2.get(appName) == null) {
                // Logged only when a new handler is about to be built, which separates creations
                // from cache hits in the log.
                LogUtils.error("====new EmvHandler2=====");

                try {
                    EmvHandler2 emvHandler2 = EmvHandler2.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl"), new Class[]{Context.class, String.class}, new Object[]{context, appName}));
                    emvHandlers2.put(appName, emvHandler2);
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return emvHandlers2.get(appName);
    }

    @Override
    public Scanner getScanner() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (scanner == null) {
                try {
                    scanner = Scanner.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.decoder.ScannerImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return scanner;
    }

    @Override
    public Scanner2 getScanner2() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (scanner2 == null) {
                try {
                    scanner2 = Scanner2.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.device.e.e"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return scanner2;
    }

    @Override
    public FaceDevice getFaceDevice() {
        synchronized (this) {
            if (context == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            }
            if (faceDevice == null) {
                try {
                    faceDevice = FaceDevice.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.face.FaceDeviceImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return faceDevice;
    }

    @Override
    public HSMDevice getHSMDevice() {
        synchronized (this) {
            if (hsmDevice == null) {
                try {
                    hsmDevice = HSMDevice.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return hsmDevice;
    }


    @Override
    public void setSystemClock(String time) {
        // Requires a stored context, even though only the time service is used below.
        if (context == null) {
            throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
        }
        // A null string, or one shorter than 14 characters, returns silently with no error to the
        // caller. Longer strings are passed on unchanged.
        if (time == null || time.length() < 14) {
            return;
        }
        // Any exception from the service is printed and logged, so the caller cannot tell success
        // from failure.
        try {
            ServiceManager.getInstance().getTimeService().setTime(time);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setSystemClock service error");
        }
    }

    @Override
    public int installApp(final String path, final OnAppOperatListener listener) {
        // Returns -2 for an empty path or a missing listener, and 0 once the work is queued. A
        // return of 0 means queued, not installed. The listener later receives 0 for success or -1
        // for failure on an executor thread, not on the caller's thread.
        if (TextUtils.isEmpty(path) || listener == null) {
            return -2;
        }
        EngineConfig.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Reads the static context when the task runs, not when it was queued.
                boolean result = AppInstaller.install(context, path);
                listener.onOperatResult(result ? 0 : -1);
            }
        });
        return 0;
    }

    @Override
    public int uninstallApp(final String packageName, final OnAppOperatListener listener) {
        // Same contract as installApp: -2 on bad arguments, 0 when queued, and the outcome arrives
        // only through the listener.
        if (TextUtils.isEmpty(packageName) || listener == null) {
            return -2;
        }
        EngineConfig.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = AppInstaller.uninstall(context, packageName);
                listener.onOperatResult(result ? 0 : -1);
            }
        });
        return 0;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Builds a fresh DeviceInfo on every call and takes no lock.
        DeviceInfo deviceInfo = new DeviceInfo();
        String osVersion = Build.VERSION.RELEASE;
        String model = getModel();
        // A 64-byte buffer filled by the Ddi call. The serial stays an empty string unless the
        // call returns 0.
        byte[] rawSn = new byte[64];
        int ret = Ddi.ddi_sys_read_dsn(rawSn);
        String sn = "";
        if (ret == 0)
            sn = ByteUtils.asciiByteArray2String(rawSn);
        String ksn = KsnProvider.getKsn();
        // The same property that getFirmwareFullVersion reads, but used raw here with no default.
        String firmWare = SystemProperties.get("ro.product.firmware");
        String kernelVersion = getKernelVersion();

        deviceInfo.sn = sn;
        deviceInfo.ksn = ksn;
        deviceInfo.osVer = osVersion;
        deviceInfo.model = model;
        deviceInfo.firmWareVer = firmWare;
        deviceInfo.kernelVer = kernelVersion;
        // Fixed strings, not read from the device.
        deviceInfo.sdkVer = "3.03.001";
        deviceInfo.vendor = "acme";
        try {
            byte[] rawGuomiVer = new byte[64];
            // Only the return code is used; the bytes read into the buffer are discarded. Zero
            // sets isSupportGM true and any other code sets it false. NoSuchMethodError is caught
            // as well, so a library lacking this call leaves the field unassigned instead of
            // crashing.
            int fd = Ddi.ddi_thk88_read_version(rawGuomiVer, rawGuomiVer.length);
            deviceInfo.isSupportGM = fd == 0;
        } catch (Exception | NoSuchMethodError e) {

        }
        // Null for models outside the table in getEmvKernelVersionInfo.
        EmvKernelVersionInfo emvKernelVersionInfo = getEmvKernelVersionInfo(model);
        deviceInfo.emvKernelVersionInfo = emvKernelVersionInfo;
        String firmwareFullVersion = getFirmwareFullVersion();
        deviceInfo.firmWareFullVersion = firmwareFullVersion;
        return deviceInfo;
    }

    @Override
    public UltralightCCardHandler getUltralightCCardHandler() {
        synchronized (this) {
            if (ultralightCCardHandler == null) {
                try {
                    ultralightCCardHandler = UltralightCCardHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.ultralightimpl.UltralightCardHandlerImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return ultralightCCardHandler;
    }

    @Override
    public Rf15693CardHandler getRf15693CardHandler() {
        synchronized (this) {
            if (rf15693CardHandler == null) {
                try {
                    rf15693CardHandler = Rf15693CardHandler.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.card.rf15693.impl.Rf15693CardHandlerImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return rf15693CardHandler;
    }

    @Override
    public Platform getPlatform() {
        synchronized (this) {
            if (platform == null) {
                try {
                    platform = Platform.class.cast(createInstance(Class.forName("com.dorvovan.oaf.apiv3.system.PlatformImpl"), new Class[]{Context.class}, new Context[]{context}));
                } catch (ClassNotFoundException e) {

                }
            }
        }
        return platform;
    }

    /**
     * Reads all of /proc/version into one string, joining lines with no separator, then takes the
     * word after the first "version ". For "Linux version 4.9.118 (build@host) ..." the text after
     * "version " is "4.9.118 (build@host) ...", and the part before its first space gives
     * "4.9.118". Returns "" if the file cannot be opened or is empty.
     */
    private String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                info += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (TextUtils.isEmpty(info)) {
                return kernelVersion;
            }
            // If "version " is absent, indexOf gives -1 and the substring starts at index 7. The
            // result is then taken from the raw text rather than from a version word.
            int indexOf = info.indexOf("version ");
            info = info.substring(indexOf + "version ".length());
            // If no space follows the version word, i is -1 and substring(0, -1) throws. The catch
            // then keeps kernelVersion as "".
            int i = info.indexOf(" ");
            kernelVersion = info.substring(0, i);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return kernelVersion;
    }

    /**
     * Maps the model name, compared case-insensitively, to fixed kernel version strings. The two
     * names in one branch share the same values, so "cm5" and "N5" give identical results. Unknown
     * or empty models return null, while N86 returns an object whose twelve fields are all empty
     * strings, so callers must handle both cases.
     */
    private EmvKernelVersionInfo getEmvKernelVersionInfo(String model) {
        if (TextUtils.isEmpty(model)) {
            return null;
        }
        EmvKernelVersionInfo emvKernelVersionInfo = new EmvKernelVersionInfo();
        // A default that every non-null branch overwrites, so it never reaches the result on its
        // own.
        emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
        if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N3-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS Version 1.0";
            // Fields assigned "" are non-null but empty, unlike the missing object returned for
            // unknown models.
            emvKernelVersionInfo.emvJcbKernelVersion = "";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qpboc L2";
            emvKernelVersionInfo.emvMirKernelVersion = "ACMEN3SW V1.0";
            emvKernelVersionInfo.emvRupayKernelVersion = "";
            emvKernelVersionInfo.emvPureKernelVersion = "";
        } else if (model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N5-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N5 PCD Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "ACME-J/Speedy";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvMirKernelVersion = "ACMEN5SW V1.0";
            emvKernelVersionInfo.emvRupayKernelVersion = "ACME qSPARC";
            emvKernelVersionInfo.emvPureKernelVersion = "PURE CL v1.0";
        } else if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "N6-IFM Version V1.0";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "N6 Version V1.0";
            emvKernelVersionInfo.emvContactKernelVersion = "ACME-EMVL2 Version V4.3f";
            emvKernelVersionInfo.emvPayPassKernelVersion = "MCLKERNEL V3.1.2";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "ACMEVCPS V1.0";
            emvKernelVersionInfo.emvJcbKernelVersion = "ACME-J/Speedy";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "ACME Expresspay L2 V3.1";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "ACME-DPAS";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "ACME qPBOC L2 Ver 2018";
            emvKernelVersionInfo.emvRupayKernelVersion = "";
            emvKernelVersionInfo.emvPureKernelVersion = "";
            // This branch sets the Mir field last but covers the same twelve fields as the other
            // branches.
            emvKernelVersionInfo.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N86")) {
            emvKernelVersionInfo.emvContactL1KernelVersion = "";
            emvKernelVersionInfo.emvContactlessL1KernelVersion = "";
            emvKernelVersionInfo.emvContactKernelVersion = "";
            emvKernelVersionInfo.emvPayPassKernelVersion = "";
            emvKernelVersionInfo.emvPayWaveKernelVersion = "";
            emvKernelVersionInfo.emvJcbKernelVersion = "";
            emvKernelVersionInfo.emvExpressPayKernelVersion = "";
            emvKernelVersionInfo.emvDiscoverKernelVersion = "";
            emvKernelVersionInfo.emvUnionPayKernelVersion = "";
            emvKernelVersionInfo.emvMirKernelVersion = "";
            emvKernelVersionInfo.emvRupayKernelVersion = "";
            emvKernelVersionInfo.emvPureKernelVersion = "";
        } else {
            emvKernelVersionInfo = null;
        }
        return emvKernelVersionInfo;
    }

    /**
     * Prefers the ro.xgd.type system property and falls back to Build.MODEL only when the property
     * is null or empty. The result feeds both the EMV kernel table and the firmware version
     * string.
     */
    private String getModel() {
        String model = SystemProperties.get("ro.xgd.type");
        LogUtils.debug("getModel model = {}",model);
        if (TextUtils.isEmpty(model)) {
            model = android.os.Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        LogUtils.debug("getModel model = {}",model);
        return model;
    }

    /**
     * Joins three system properties as platform + "_" + name + version, substituting a default for
     * any that is empty. With all three unset and model "N5" it yields "v1.0.0_N5000001". There is
     * no separator between the name and the version.
     */
    private String getFirmwareFullVersion() {
        String platform = SystemProperties.get("ro.product.firmware");
        String customName = SystemProperties.get("ro.xgd.custom.name");
        String customVersion = SystemProperties.get("ro.custom.version");
        StringBuilder firmWareVersion = new StringBuilder();
        platform = TextUtils.isEmpty(platform) ? "v1.0.0" : platform;
        // Falls back to getModel, which may itself fall back to Build.MODEL.
        customName = TextUtils.isEmpty(customName) ? getModel() : customName;
        customVersion = TextUtils.isEmpty(customVersion) ? "000001" : customVersion;
        firmWareVersion.append(platform).append("_").append(customName).append(customVersion);
        LogUtils.debug("getFirmwareFullVersion firmware version = {}", firmWareVersion.toString());
        return firmWareVersion.toString();
    }
}
