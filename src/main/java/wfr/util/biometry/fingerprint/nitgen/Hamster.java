/*
 * Captures one fingerprint through a native NBioAPI library loaded with JNA and keeps the result
 * as text for the Driver caller. capture runs a strict nested sequence: it initialises a context,
 * opens the auto-detected device, captures a FIR handle and exports it as text into lastFIRText.
 * Finally blocks then free the handle, close the device and terminate the context, in reverse
 * order. During capture the native library calls back into Java, and that callback stores the
 * image buffer in lastFIRImage. The nested NBioBSP interface declares the native functions, status
 * codes and struct layouts these calls depend on.
 */
package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.a;

import wfr.util.biometry.Driver;

public class Hamster extends Driver
{
	/**
	 * A new instance starts with both strings empty; lastFIRText is overwritten only when a
	 * capture gets as far as the text export, so a failed capture leaves the previous value in
	 * place.
	 */
	private String lastFIRText = "";
	private String lastFIRImage = "";
	
	@Override
	public boolean capture(int mode, int timeout) throws BiometricDriverError
	{
		// Asks JNA to turn native memory faults into Java errors where the platform supports it,
		// since every step below hands structures and callbacks to native code.
		Native.setProtected(true);
		boolean rc = false;
        IntByReference phContext = new IntByReference();
        // Only the handle written into phContext is used; it is passed to every later call,
        // including Terminate in the outermost finally.
        NBioBSP.INSTANCE.NBioAPI_Init(phContext);
		int hContext = phContext.getValue();

		try { 
			if (timeout==0)
				timeout = -1; // see NBioAPI_Capture (uTimeout) 
			// Uses the same AUTO_DETECT id that CloseDevice gets below. A non-zero status throws
			// before the inner try, so CloseDevice runs only after a successful open, while
			// Terminate still runs.
			int rc2 = NBioBSP.INSTANCE.NBioAPI_OpenDevice(hContext, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT);
			if (rc2!=NBioBSP.NBioAPIERROR_NONE)
				throw new BiometricDriverError(a.a("")); 
			try { 
				// Starts at 0 so the finally below has a value to free even when Capture fails
				// before writing a handle.
				int hFIR = 0;
				NBioBSP.NBioAPI_WINDOW_OPTION opts = new NBioBSP.NBioAPI_WINDOW_OPTION();
				try { 
					IntByReference pFIR = new IntByReference();
					NBioBSP.NBioAPI_CALLBACK_INFO_0 capparam = new NBioBSP.NBioAPI_CALLBACK_INFO_0();
					capparam.UserCallBackParam = null;
					capparam.CallBackType      = 0;
					// The native library calls this during Capture with an image parameter
					// structure; it copies lpImageBuf into lastFIRImage and returns 0.
					capparam.CallBackFunction  = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0() {
						@Override
						public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 buf, Pointer userparam) {
							lastFIRImage = buf.lpImageBuf;
							return 0;
						}};
					opts.CaptureCallBackInfo = capparam;
					short purpose;
					// Mode 1 maps to the enroll purpose (3); any other value, for example 0 or 2,
					// maps to the audit purpose (6).
					if (mode==1) {
						purpose = NBioBSP.NBioAPI_FIR_PURPOSE_ENROLL;
					} else {
						purpose = NBioBSP.NBioAPI_FIR_PURPOSE_AUDIT;
					}
					IntByReference pAudit = new IntByReference();
					// On success the new FIR handle is written into pFIR. Any non-zero status,
					// such as 515 for a capture timeout or 513 for a user cancel, becomes the
					// number embedded in the thrown message.
					int ret = NBioBSP.INSTANCE.NBioAPI_Capture(hContext, purpose, pFIR, timeout, pAudit, opts);
					if (ret!=NBioBSP.NBioAPIERROR_NONE)
						throw new BiometricDriverError(a.a("").concat(String.valueOf(ret)).concat(a.a(""))); 
					hFIR = pFIR.getValue();
					
					// export FIR as text
					NBioBSP.NBioAPI_FIR_TEXTENCODE stTextFIR = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
					// JNA reads the structure back after the call, so TextFIR holds the encoded
					// template afterwards; false requests the narrow-character form, which matches
					// the String mapping of that field.
					NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(hContext, hFIR, stTextFIR, false);
					this.lastFIRText = stTextFIR.TextFIR;
					// Reached only on success, because every failure above throws instead; capture
					// therefore returns true whenever it returns normally.
					rc = true;
				} finally { 
		        	// Runs on both success and failure; when Capture failed, hFIR is still 0.
		        	NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(hContext, hFIR); 
				}
			} finally { 
				// An exception thrown from this finally replaces any exception already propagating
				// from the capture block, so the caller then sees only the close failure.
				rc2=NBioBSP.INSTANCE.NBioAPI_CloseDevice(hContext, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT);
		        if (rc2!=NBioBSP.NBioAPIERROR_NONE)
		        	throw new BiometricDriverError(a.a("")); 
			}
		} finally { 
        	// Runs last on every path, after the device is closed, and releases the context
        	// created by Init.
        	NBioBSP.INSTANCE.NBioAPI_Terminate(hContext); 
		}
		return rc;
	}
	
	static private interface NBioBSP extends Library 
	{
		/**
		 * The library loads once, when the interface is first initialised, and its name is chosen
		 * by whether the platform is Windows.
		 */
		public static final NBioBSP INSTANCE = Native.loadLibrary((Platform.isWindows() ? a.a("") : a.a("")), NBioBSP.class);

		public static final int NBioAPI_TRUE  = 1;
		public static final int NBioAPI_FALSE = 0;
		
		/**
		 * Purpose codes for Capture; capture only ever picks ENROLL or AUDIT.
		 */
		public static final short NBioAPI_FIR_PURPOSE_VERIFY                           =1;
		public static final short NBioAPI_FIR_PURPOSE_IDENTIFY                         =2;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL                           =3;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY     =4;
		public static final short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY   =5;
		public static final short NBioAPI_FIR_PURPOSE_AUDIT                            =6;
		public static final short NBioAPI_FIR_PURPOSE_UPDATE                           =7;	
		
		/**
		 * Ways a FIR can be handed to the library, as in the Form byte of NBioAPI_INPUT_FIR.
		 */
		public static final byte NBioAPI_FIR_FORM_HANDLE                         =2;
		public static final byte NBioAPI_FIR_FORM_FULLFIR                        =3;
		public static final byte NBioAPI_FIR_FORM_TEXTENCODE                     =4;
		
		/**
		 * Status codes returned by the native functions; 0 means success and is the only value
		 * capture accepts.
		 */
		public static final int NBioAPIERROR_NONE                             =0;
		public static final int NBioAPIERROR_INVALID_HANDLE                   =1;
		public static final int NBioAPIERROR_INVALID_POINTER                  =2;
		public static final int NBioAPIERROR_INVALID_TYPE                     =3;
		public static final int NBioAPIERROR_FUNCTION_FAIL                    =4;
		public static final int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED           =5;
		public static final int NBioAPIERROR_ALREADY_PROCESSED                =6;
		public static final int NBioAPIERROR_MUST_BE_PROCESSED_DATA           =10;
		public static final int NBioAPIERROR_VERIFICATION_OPEN_FAIL           =8;
		public static final int NBioAPIERROR_DATA_PROCESS_FAIL                =9;
		public static final int NBioAPIERROR_EXTRACTION_OPEN_FAIL             =7;
		public static final int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL           =11;
		public static final int NBioAPIERROR_ENCRYPTED_DATA_ERROR             =12;
		
		/**
		 * General codes lie below 256, device codes start at 256, UI codes at 512 and search codes
		 * at 768, so CAPTURE_TIMEOUT is 512 + 3 = 515. DEVICE_OPEN_FAIL shares the value 256 with
		 * the device base.
		 */
		public static final int NBioAPIERROR_BASE_GENERAL                     =0;
		public static final int NBioAPIERROR_BASE_DEVICE                      =256;
		public static final int NBioAPIERROR_BASE_UI                          =512;
		public static final int NBioAPIERROR_BASE_NSEARCH                     =768;
		
		public static final int NBioAPIERROR_INVALID_DEVICE_ID                =257;
		public static final int NBioAPIERROR_WRONG_DEVICE_ID                  =258;
		public static final int NBioAPIERROR_DEVICE_ALREADY_OPENED            =259;
		public static final int NBioAPIERROR_DEVICE_NOT_OPENED                =260;
		public static final int NBioAPIERROR_DEVICE_BRIGHTNESS                =261;
		public static final int NBioAPIERROR_DEVICE_CONTRAST                  =262;
		public static final int NBioAPIERROR_DEVICE_GAIN                      =263;
		public static final int NBioAPIERROR_DEVICE_OPEN_FAIL                 =256;
		
		public static final int NBioAPIERROR_USER_CANCEL                      =513;
		public static final int NBioAPIERROR_USER_BACK                        =514;
		public static final int NBioAPIERROR_CAPTURE_TIMEOUT                  =515;
		
		public static final int NBioAPIERROR_NSEARCH_MEM_OVERFLOW             =772;
		public static final int NBioAPIERROR_NSEARCH_OPEN_FAIL                =770;
		public static final int NBioAPIERROR_NSEARCH_INIT_FAIL                =771;
		public static final int NBioAPIERROR_NSEARCH_OVER_LIMIT               =776;
		public static final int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE          =775;
		public static final int NBioAPIERROR_NSEARCH_LOAD_DB                  =774;
		public static final int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL            =777;
		public static final int NBioAPIERROR_NSEARCH_SAVE_DB                  =773;
		public static final int NBioAPIERROR_NSEARCH_DUPLICATED_ID            =781;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_KEY              =779;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_LOAD             =778;
		public static final int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED          =780;
		
		public static final int NBioAPIERROR_INIT_MAXFINGER                   =100;
		public static final int NBioAPIERROR_INIT_SAMPLESPERFINGER            =101;
		public static final int NBioAPIERROR_INIT_ENROLLQUALITY               =102;
		public static final int NBioAPIERROR_INIT_VERIFYQUALITY               =103;
		public static final int NBioAPIERROR_INIT_IDENTIFYQUALITY             =104;
		public static final int NBioAPIERROR_INIT_SECURITYLEVEL               =105;
		/**
		 * At 769 this value sits in the search range rather than beside the other init codes at
		 * 100 to 105.
		 */
		public static final int NBioAPIERROR_INIT_MAXCANDIDATE                =769;
		
		/**
		 * The three low styles are shorts, while the flags from 0x00010000 upward each set a
		 * separate bit above 16 bits and so fit only the int WindowStyle field.
		 */
		public static final short NBioAPI_WINDOW_STYLE_POPUP                  =0x00000000;
		public static final short NBioAPI_WINDOW_STYLE_INVISIBLE              =0x00000001;
		public static final short NBioAPI_WINDOW_STYLE_CONTINUOUS             =0x00000002;
		
		public static final int NBioAPI_WINDOW_STYLE_NO_FPIMG                 =0x00010000;
		public static final int NBioAPI_WINDOW_STYLE_NO_WELCOME               =0x00040000;
		public static final int NBioAPI_WINDOW_STYLE_TOPMOST                  =0x00020000;
		public static final int NBioAPI_WINDOW_STYLE_NO_TOPMOST               =0x00080000;
		
		/**
		 * Security levels run from 1 (lowest) to 9 (highest), with 5 as normal.
		 */
		public static final int NBioAPI_FIR_SECURITY_LEVEL_NORMAL             =5;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOWEST             =1;
		
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOWER              =2;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_LOW                =3;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_BELOW_NORMAL       =4;
		
		public static final int NBioAPI_FIR_SECURITY_LEVEL_ABOVE_NORMAL       =6;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGH               =7;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGHER             =8;
		public static final int NBioAPI_FIR_SECURITY_LEVEL_HIGHEST            =9;
		
		/**
		 * AUTO_DETECT (0xFF) is the only id used here, in both OpenDevice and CloseDevice.
		 */
		public static final short NBioAPI_DEVICE_ID_NONE                          = 0x0000;     
		public static final short NBioAPI_DEVICE_ID_FDP02_0                       = 0x0001;      
		public static final short NBioAPI_DEVICE_ID_FDU01_0                       = 0x0002;     
		public static final short NBioAPI_DEVICE_ID_OSU02_0                       = 0x0003;       
		public static final short NBioAPI_DEVICE_ID_FDU11_0                       = 0x0004;
        public static final short NBioAPI_DEVICE_ID_FSC01_0                       = 0x0005;
		public static final short NBioAPI_DEVICE_ID_AUTO_DETECT                   = 0x00FF;
		
		public static final int NBioAPI_DEVICE_NAME_FDP02                         = 0x00000001;
		public static final int NBioAPI_DEVICE_NAME_FDU01                         = 0x00000002;
		
		public static final int NBioAPI_MAX_DEVICE = 0x000000FE;
		
		/**
		 * The structures below mirror native structs. Their field order and types define the
		 * memory layout JNA passes, so reordering or retyping a field changes what the native side
		 * reads.
		 */
		public static class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure
		{
			/**
			 * The library fills this before the capture callback runs; as a String field, JNA
			 * reads it as a NUL-terminated native string.
			 */
			public String lpImageBuf;
			public int dwQuality;
			public Pointer lpReserved; 
		}
		public static class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure
		{
			public int dwResult;
			public Pointer lpReserved;
		}
		
		/**
		 * Extending StdCallCallback makes JNA use the stdcall convention for the function pointer
		 * handed to the library.
		 */
		public interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback
		{
			public int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 param,Pointer lpUserParam);
		}
		public interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback
		{
			public short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 param,Pointer lpUserParam);
		}

		/**
		 * Pairs the callback with a type and a user pointer; capture sets type 0 and a null user
		 * pointer.
		 */
		public static class NBioAPI_CALLBACK_INFO_0 extends Structure
		{
			public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;
			public int CallBackType;   
			public Pointer UserCallBackParam;
		}
		public static class NBioAPI_CALLBACK_INFO_1 extends Structure
		{
			public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;
			public int CallBackType;   
			public Pointer UserCallBackParam;
		}

		public static class NBioAPI_WINDOW_OPTION_2 extends Structure
		{
			public char[] FPForeColor      = new char[3];
			public char[] FPBackColor      = new char[3];
			public char[] DisableFingerForEnroll  = new char[10];
			public Pointer Reserved2;
			public int[] Reserved1=new int[4]; 
		}
		/**
		 * Passed to Capture. Nested Structure fields are embedded by value, so both callback infos
		 * and Option2 take space inside this struct. capture sets only CaptureCallBackInfo, and
		 * the other fields keep their Java defaults.
		 */
		public static class NBioAPI_WINDOW_OPTION extends Structure
		{
			public int Length;
			public int WindowStyle;
			public String CaptionMsg;
			public String CancelMsg;
			public int FingerWnd;
			public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo ;
			public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo ;
			public NBioAPI_WINDOW_OPTION_2 Option2;
			public int ParentWnd; 
		}
		public static class NBioAPI_FIR_TEXTENCODE extends Structure
		{
			public boolean IsWideChar; 
			public String TextFIR;
		}
		public static class NBioAPI_FIR_PAYLOAD extends Structure
		{
			public int Length;  
			public String Data; 
		}
		public static class NBioAPI_INPUT_FIR extends Structure
		{
			public byte       Form;       
			public IntByReference InputFir;   
		}
		/**
		 * The members overlap in the same memory, so only one of them is meaningful at a time.
		 */
		public static class InputFirUnion extends Union
		{
			public Pointer FIR; 
			public Integer FIRinBSP;
			public NBioAPI_FIR_TEXTENCODE TextFIR; 
		}
		public static class NBioAPI_IMAGE_DATA extends Structure 
		{
			public int Length;
			public String Data;
		}
		public static class NBioAPI_AUDIT_DATA extends Structure 
		{
			public byte        FingerID;    
			public int Length;      
			/**
			 * A one-element array is laid out inline, taking exactly one NBioAPI_IMAGE_DATA worth
			 * of space in the struct.
			 */
			public NBioAPI_IMAGE_DATA[] Image = new NBioAPI_IMAGE_DATA[1];         
		}
		public static class NBioAPI_EXPORT_AUDIT_DATA extends Structure 
		{
			public byte        FingerNum;      
			public byte        SamplesPerFinger;      
			public int   ImageWidth;       
			public int   ImageHeight;     
			public int Reserved2; 
			public NBioAPI_AUDIT_DATA[] AuditData = new NBioAPI_AUDIT_DATA[1];     
			public int Length;     
		}	
		
		/**
		 * Handles travel as int and out-parameters as IntByReference. capture calls Init,
		 * OpenDevice, Capture, GetTextFIRFromHandle, FreeFIRHandle, CloseDevice and Terminate, in
		 * that order.
		 */
		public int NBioAPI_Init(IntByReference phContext);
		public int NBioAPI_Terminate(int hContext);
		public int NBioAPI_OpenDevice(int hContext, short deviceId);
		public int NBioAPI_CloseDevice(int hContext, short deviceId);
		public int NBioAPI_Capture(int hContext, short purpose, IntByReference phFIR, int timeout, IntByReference phAudit, NBioAPI_WINDOW_OPTION wndOption);
		public int NBioAPI_GetTextFIRFromHandle(int hContext, int hFIR, NBioAPI_FIR_TEXTENCODE textFIR, boolean isWideChar);
		public int NBioAPI_FreeFIRHandle(int hContext, int hFIR);
		
		public int NBioAPI_Enroll(int hContext, IntByReference phNewFIR, IntByReference phNewTemplate, NBioAPI_FIR_PAYLOAD pPayload, int type, IntByReference phAudit, NBioAPI_WINDOW_OPTION wndOption);
		
		public int NBioAPI_NBioBSPToImage(int hContext, NBioAPI_INPUT_FIR input, NBioAPI_EXPORT_AUDIT_DATA auditData);
	}


	@Override
	public String getLastFIRText() {
		// Returns the text from the latest capture that reached the export, or an empty string
		// before any.
		return lastFIRText;
	}

	@Override
	public String getLastFIRImage() {
		// Returns an empty string regardless of what the capture callback stored in lastFIRImage.
		return "";
	}
}
