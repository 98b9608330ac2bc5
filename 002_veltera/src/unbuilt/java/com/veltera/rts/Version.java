/*
 * Prints the runtime's version properties from Config, then reports, for each class name argument,
 * the version an object declares and the build it requires. The class is loaded by name and built
 * through its no-argument constructor; only instances of VelteraClass are asked for versions.
 * checkVersion applies the same two numbers as a compatibility gate.
 */
package com.veltera.rts;

/**
 * Prints the version information of the veltera runtime and, for each
 * class name given as argument, its veltera object version.
 * @see com.veltera.rts.VelteraClass
 */
public class Version implements RuntimeErrorsNumbers
{
/**
 * Version of the veltera framework
 */
	public static final int major =  RuntimeProperties.getVersionNumber ();
	public static final int minor =  RuntimeProperties.getReleaseNumber ();
	public static final int spack =  RuntimeProperties.getSpNumber ();
	final static int build = RuntimeProperties.getBuildMainNumber();
	public static final String csVersion = "61";

/**
 * Test program
 */
	public static void main(String[] argv)
	{
		System.out.println ( Config.getProperty(".runtime.version", "version unknown") );
		System.out.println ( "DB " + Config.getProperty(".file.index.version", "version unknown") );
		System.out.println ( "C/S Version " + Config.getProperty(".runtime.cs.version", "c/s version unknown") + 
				", F/S Version " + Config.getProperty(".runtime.fs.version", "F/S version unknown") );
		if (argv.length >0 ) {
			for (int i=0; i< argv.length; i++) {
				try {
					// A trailing ".class" is cut off, so "Foo.class" becomes "Foo" for
					// Class.forName.
					if (argv[i].endsWith(".class")) argv[i] = argv[i].substring(0, argv[i].length() - 6);
					Class clazz = Class.forName (argv[i]);
					Object obj = clazz.newInstance();
					// Objects that are not VelteraClass get a notice instead of versions.
					if (obj instanceof VelteraClass) {
						VelteraClass ic = (VelteraClass)obj;
						System.out.println(argv[i] +  " version#" + ic.velteraVersion() + " require#" + ic.velteraRequired());
					} else {
						System.out.println(argv[i] +  " not Veltera object");
					}
				} catch (ClassNotFoundException e) {
					System.out.println(e);
				} catch (InstantiationException e) {
					System.out.println(e);
				} catch (IllegalAccessException e) {
					System.out.println(e);
				}
			}
			System.exit(0);
		}
	}

	public static String getVersion() {
		return RuntimeProperties.getFullVersionNumber();
	}
	
	public static String getCsVersion()
	{
			return csVersion;
	}

	public static void checkVersion(VelteraClass i)
	{
		// Error 13 is thrown when the object version is below 261 or its required build exceeds
		// this runtime's build; with build 300, requiring 310 fails.
		if (i.velteraVersion() <261 || i.velteraRequired() >build)
			throw new VelteraRuntimeException (13, "rts="+RuntimeProperties.getFullVersionNumber()+",obj="+i.velteraVersion());
	}
}
