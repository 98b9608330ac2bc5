package mitarex.rtg;

public class CtreeStatus {

}
