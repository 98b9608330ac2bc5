package IT.gallaza.isam;

public interface IsamConst {
    byte[] SIGN = null;
}
