package app.util;

/**
 * 재생 중인 raw 리소스 id 를 돌려받는 값 홀더
 */
public class PlayStateHolder {

    private int value;

    public PlayStateHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
