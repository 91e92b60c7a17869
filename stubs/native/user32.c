/*
 * Stand-in for the Windows user32 window functions that Dropzone loads through
 * JNA (finder/WindowTitles), written over Xlib. A window handle is the X window
 * id. Built by Maven into target/native/libuser32.so.
 */
#include <X11/Xatom.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef int (*WNDENUMPROC)(void *hwnd, void *arg);

static Display *display;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Display *open_display(void) {
    if (display == NULL) {
        display = XOpenDisplay(NULL);
    }
    return display;
}

/* a window property of the root or a window: one list of items, NULL if missing */
static unsigned char *get_property(Display *dpy, Window win, const char *name, Atom type,
                                   unsigned long *count) {
    Atom actual;
    int format;
    unsigned long after;
    unsigned char *data = NULL;
    Atom atom = XInternAtom(dpy, name, True);
    *count = 0;
    if (atom == None || XGetWindowProperty(dpy, win, atom, 0, 65536, False, type, &actual, &format,
                                           count, &after, &data) != Success || actual == None) {
        if (data != NULL) {
            XFree(data);
        }
        return NULL;
    }
    return data;
}

int EnumWindows(WNDENUMPROC callback, void *arg) {
    pthread_mutex_lock(&lock);
    Display *dpy = open_display();
    Window *windows = NULL;
    unsigned long count = 0;
    if (dpy != NULL) {
        windows = (Window *) get_property(dpy, DefaultRootWindow(dpy), "_NET_CLIENT_LIST", XA_WINDOW, &count);
        if (windows == NULL) {
            Window root, parent;
            unsigned int n = 0;
            XQueryTree(dpy, DefaultRootWindow(dpy), &root, &parent, &windows, &n);
            count = n;
        }
    }
    pthread_mutex_unlock(&lock);
    for (unsigned long i = 0; i < count; i++) {
        if (!callback((void *) (uintptr_t) windows[i], arg)) {
            break;
        }
    }
    if (windows != NULL) {
        XFree(windows);
    }
    return dpy != NULL;
}

int IsWindowVisible(void *hwnd) {
    XWindowAttributes attributes;
    pthread_mutex_lock(&lock);
    Display *dpy = open_display();
    int visible = dpy != NULL && XGetWindowAttributes(dpy, (Window) (uintptr_t) hwnd, &attributes)
                  && attributes.map_state == IsViewable;
    pthread_mutex_unlock(&lock);
    return visible;
}

/* the title as UTF-8: _NET_WM_NAME, else WM_NAME; caller frees */
static char *window_title(Display *dpy, Window win) {
    unsigned long count;
    unsigned char *name = get_property(dpy, win, "_NET_WM_NAME", XInternAtom(dpy, "UTF8_STRING", False), &count);
    if (name != NULL) {
        char *title = strndup((char *) name, count);
        XFree(name);
        return title;
    }
    XTextProperty property;
    char *title = NULL;
    if (XGetWMName(dpy, win, &property) && property.value != NULL) {
        char **list = NULL;
        int n = 0;
        if (Xutf8TextPropertyToTextList(dpy, &property, &list, &n) >= Success && n > 0) {
            title = strdup(list[0]);
            XFreeStringList(list);
        }
        XFree(property.value);
    }
    return title;
}

/* writes the title as UTF-16LE into buffer, at most max_count characters with the final 0 */
int GetWindowTextW(void *hwnd, unsigned char *buffer, int max_count) {
    pthread_mutex_lock(&lock);
    Display *dpy = open_display();
    char *title = dpy != NULL ? window_title(dpy, (Window) (uintptr_t) hwnd) : NULL;
    pthread_mutex_unlock(&lock);
    int written = 0;
    for (const unsigned char *p = (unsigned char *) title; p != NULL && *p != 0 && written < max_count - 1;) {
        unsigned int code;
        int length = *p < 0x80 ? 1 : *p < 0xE0 ? 2 : *p < 0xF0 ? 3 : 4;
        code = length == 1 ? *p : *p & (0xFF >> (length + 1));
        for (int i = 1; i < length; i++) {
            if ((p[i] & 0xC0) != 0x80) {
                length = i;
                code = '?';
                break;
            }
            code = (code << 6) | (p[i] & 0x3F);
        }
        p += length;
        if (code > 0xFFFF) {
            if (written + 2 > max_count - 1) {
                break;
            }
            code -= 0x10000;
            unsigned int high = 0xD800 | (code >> 10);
            buffer[2 * written] = high & 0xFF;
            buffer[2 * written + 1] = high >> 8;
            written++;
            code = 0xDC00 | (code & 0x3FF);
        }
        buffer[2 * written] = code & 0xFF;
        buffer[2 * written + 1] = code >> 8;
        written++;
    }
    if (max_count > 0) {
        buffer[2 * written] = 0;
        buffer[2 * written + 1] = 0;
    }
    free(title);
    return written;
}

void *GetForegroundWindow(void) {
    pthread_mutex_lock(&lock);
    Display *dpy = open_display();
    Window active = None;
    if (dpy != NULL) {
        unsigned long count;
        Window *data = (Window *) get_property(dpy, DefaultRootWindow(dpy), "_NET_ACTIVE_WINDOW", XA_WINDOW, &count);
        if (data != NULL) {
            active = count > 0 ? data[0] : None;
            XFree(data);
        }
        if (active == None) {
            int revert;
            XGetInputFocus(dpy, &active, &revert);
        }
        if (active == None || active == PointerRoot) {
            active = DefaultRootWindow(dpy);
        }
    }
    pthread_mutex_unlock(&lock);
    return (void *) (uintptr_t) (active == None ? 1 : active);
}

/* left, top, right, bottom on the root window */
int GetWindowRect(void *hwnd, int *rect) {
    XWindowAttributes attributes;
    Window child;
    int x = 0, y = 0, ok;
    pthread_mutex_lock(&lock);
    Display *dpy = open_display();
    ok = dpy != NULL && XGetWindowAttributes(dpy, (Window) (uintptr_t) hwnd, &attributes)
         && XTranslateCoordinates(dpy, (Window) (uintptr_t) hwnd, DefaultRootWindow(dpy), 0, 0, &x, &y, &child);
    pthread_mutex_unlock(&lock);
    if (!ok) {
        return 0;
    }
    rect[0] = x;
    rect[1] = y;
    rect[2] = x + attributes.width;
    rect[3] = y + attributes.height;
    return 1;
}
