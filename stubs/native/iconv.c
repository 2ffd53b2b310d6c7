/*
 * Stand-in for the native library "iconv" (libiconv.so) that ZBar's Android binding ships and that
 * QR_CodeActivity's static block loads with System.loadLibrary("iconv"). The ZBar stand-in
 * (stubs/java/net/sourceforge/zbar) decodes in Java through ZXing, so nothing here is called: the
 * library only has to exist for the class to load. The build compiles it with gcc for the machine
 * it runs on (target/native/libiconv.so, on java.library.path of the tests and the start command).
 */
const char iconv_stand_in[] = "stand-in for libiconv: loads, does nothing";
