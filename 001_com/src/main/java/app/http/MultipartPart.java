package app.http;

/**
 * multipart 요청의 한 파트 (바이트 데이터 또는 파일).
 */
public class MultipartPart {
    public static final int TYPE_DATA = 0, TYPE_FILE = 1;
    private final String name;
    private final int type;
    private byte[] data;
    private int fileType;
    private String filePath;

    public MultipartPart(String name, byte[] data) {
        this.name = name;
        this.type = TYPE_DATA;
        this.data = data;
    }

    /**
     * @param fileType 파일 위치 종류 (HttpRequestOptions.getMultipartDataFile 참조)
     */
    public MultipartPart(String name, int fileType, String filePath) {
        this.name = name;
        this.type = TYPE_FILE;
        this.fileType = fileType;
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFilePath() {
        return filePath;
    }
}
