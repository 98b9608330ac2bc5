/*
 * Exposes the runtime's version numbers, read from RuntimeProperties when the class loads. It
 * checks compiled objects against this runtime's build number. Its main method prints the
 * configured version strings and the version numbers of the classes named on the command line.
 */
package com.veltera.rts;

public class Version
	implements RuntimeErrorsNumbers
{
	static final String rcsid = "$Id: Version.java 23879 2017-05-31 11:29:57Z developer2 $";

	public final static int    major 	    = RuntimeProperties.getVersionNumber();
	public final static int    minor 	    = RuntimeProperties.getReleaseNumber();
	public final static int    spack 	    = RuntimeProperties.getSpNumber();

    /**
     * Package-private build number that checkVersion compares against each object's required
     * build.
     */
    final static int   build           = RuntimeProperties.getBuildMainNumber();
    public final static String  csVersion      = "0051";

	public static void main(String argv[]) {
		System.out.println(Config.getProperty(".runtime.version","version unknown"));
		System.out.println("DB "+Config.getProperty(".file.index.version","version unknown"));
		System.out.println("C/S Version "+Config.getProperty(".runtime.cs.version","c/s version unknown"));
		if (argv.length > 0) {
			for (int i=0;i<argv.length;i++) {
				try{
                    if (argv[i].endsWith(".class")) {
                        // Strips a trailing ".class" (six characters), so "Prog.class" is loaded
                        // as "Prog".
                        argv[i] = argv[i].substring(0,argv[i].length()-6);
                    }
					Class clazz = Class.forName(argv[i]);
					// Needs an accessible no-argument constructor. A failure prints the exception
					// and moves on to the next argument.
					Object obj = clazz.newInstance();
					if (obj instanceof VelteraClass) {
						VelteraClass ic = (VelteraClass)obj;
						System.out.println(argv[i]+
								" version#"+ic.velteraVersion()+
								" require#"+ic.velteraRequired());
					} else {
						System.out.println(argv[i]+" not Veltera object");
                    }
                } catch(ClassNotFoundException ex) {
					System.out.println(ex);
                } catch(InstantiationException ex) {
					System.out.println(ex);
                } catch(IllegalAccessException ex) {
					System.out.println(ex);
				}
			}
			// The process exits only when arguments were given. With none, main simply returns
			// after printing the three version lines.
			System.exit(0);
		}
	}

	public static String getVersion() {
		return RuntimeProperties.getFullVersionNumber();
	}

	public static String getCsVersion() {
		return csVersion;
	}

	public static void checkVersion(VelteraClass velteraClass) {
		// Objects with an velteraVersion below 261, or requiring a build newer than this runtime,
		// are refused with error 13 naming both versions.
		if (velteraClass.velteraVersion() < 261 || velteraClass.velteraRequired() > build)
			throw new VelteraRuntimeException(13,"rts="+
				RuntimeProperties.getFullVersionNumber()+",obj="+velteraClass.velteraVersion());
	}
}
