/*
 * Stand-in for the native chess-diagram recogniser libchess_reader, which is not part of this
 * project. It is no OCR: it reads a frame in which a diagram is drawn in grey levels, so that the
 * app runs end to end. The background is the value of the first pixel; the board is the smallest
 * rectangle holding every pixel that differs from it, cut into 8x8 squares, and the grey level g
 * at each square's centre names its content: min(g / 20, 12) indexes " PNBRQKpnbrqk".
 *
 * CamaraPreview.add returns a 37-character header and then the piece placement of a FEN:
 * char 0 is 'N' (no board), 'B' or 'W' (that king in check, 'B' first) or '-'; chars 1-4 are the
 * castling letters K Q k q where king and rook stand on their squares, else '-'; chars 5-36 are
 * the board's corners (top-left, top-right, bottom-right, bottom-left), x then y, four digits each.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static const char PIECES[] = " PNBRQKpnbrqk";

/* Luminance at (x, y) of the frame as it is read: turned a quarter clockwise for 90, a quarter
 * anticlockwise for 270, as it lies otherwise. */
static int lum(const unsigned char *f, int w, int h, int rotate, int x, int y) {
    if (rotate == 90) return f[(h - 1 - x) * w + y];
    if (rotate == 270) return f[x * w + (w - 1 - y)];
    return f[y * w + x];
}

static char at(char b[8][8], int r, int c) {
    return (r < 0 || r > 7 || c < 0 || c > 7) ? 0 : b[r][c];
}

/* Whether the king k ('K' or 'k') is attacked by a piece of the other side. */
static int in_check(char b[8][8], char k) {
    int white = (k == 'K');
    const char *enemy = white ? "pnbrqk" : "PNBRQK";
    static const int knight[8][2] = {{1,2},{2,1},{-1,2},{-2,1},{1,-2},{2,-1},{-1,-2},{-2,-1}};
    static const int dirs[8][2] = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
    for (int r = 0; r < 8; r++)
        for (int c = 0; c < 8; c++) {
            if (b[r][c] != k) continue;
            /* rank 8 is row 0: a black pawn attacks the row below it, a white pawn the row above */
            int pr = white ? r - 1 : r + 1;
            if (at(b, pr, c - 1) == enemy[0] || at(b, pr, c + 1) == enemy[0]) return 1;
            for (int i = 0; i < 8; i++) {
                if (at(b, r + knight[i][0], c + knight[i][1]) == enemy[1]) return 1;
                if (at(b, r + dirs[i][0], c + dirs[i][1]) == enemy[5]) return 1;
                char slider = i < 4 ? enemy[3] : enemy[2];
                for (int d = 1; d < 8; d++) {
                    char p = at(b, r + d * dirs[i][0], c + d * dirs[i][1]);
                    if (p == ' ') continue;
                    if (p == slider || p == enemy[4]) return 1;
                    break;
                }
            }
        }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_rentenia_chessocr_CamaraPreview_add(JNIEnv *env, jclass cls,
        jint width, jint height, jint neuralnetrecog, jint diffcolour, jint rotate,
        jbyteArray frame, jobject activity) {
    char out[37 + 72 + 1] = "N----00000000000000000000000000000000";
    int w = width, h = height;
    if ((*env)->GetArrayLength(env, frame) < w * h) return (*env)->NewStringUTF(env, out);
    unsigned char *f = (unsigned char *) (*env)->GetByteArrayElements(env, frame, NULL);
    int rw = (rotate == 90 || rotate == 270) ? h : w, rh = (rw == h) ? w : h;
    int bg = f[0], minx = rw, miny = rh, maxx = -1, maxy = -1;
    for (int y = 0; y < rh; y++)
        for (int x = 0; x < rw; x++)
            if (lum(f, w, h, rotate, x, y) != bg) {
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
            }
    if (maxx >= 0) {
        char b[8][8];
        int bw = maxx - minx + 1, bh = maxy - miny + 1;
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++) {
                int g = lum(f, w, h, rotate, minx + (2 * c + 1) * bw / 16, miny + (2 * r + 1) * bh / 16);
                b[r][c] = PIECES[g / 20 < 12 ? g / 20 : 12];
            }
        out[0] = in_check(b, 'k') ? 'B' : in_check(b, 'K') ? 'W' : '-';
        out[1] = (b[7][4] == 'K' && b[7][7] == 'R') ? 'K' : '-';
        out[2] = (b[7][4] == 'K' && b[7][0] == 'R') ? 'Q' : '-';
        out[3] = (b[0][4] == 'k' && b[0][7] == 'r') ? 'k' : '-';
        out[4] = (b[0][4] == 'k' && b[0][0] == 'r') ? 'q' : '-';
        sprintf(out + 5, "%04d%04d%04d%04d%04d%04d%04d%04d",
                minx, miny, maxx, miny, maxx, maxy, minx, maxy);
        char *p = out + 37;
        for (int r = 0; r < 8; r++) {
            int empty = 0;
            for (int c = 0; c < 8; c++) {
                if (b[r][c] == ' ') { empty++; continue; }
                if (empty) *p++ = (char) ('0' + empty);
                empty = 0;
                *p++ = b[r][c];
            }
            if (empty) *p++ = (char) ('0' + empty);
            if (r < 7) *p++ = '/';
        }
        *p = 0;
    }
    (*env)->ReleaseByteArrayElements(env, frame, (jbyte *) f, JNI_ABORT);
    return (*env)->NewStringUTF(env, out);
}
