/*
 * Stand-in for IDL's native library idl_ips (libidl_ips.so), which
 * com.cyroro.idldt.core.ips.IPS_Access loads. IDL itself cannot be had, so
 * this library hands IDL code on to GDL, the free IDL-compatible interpreter
 * (Debian package gnudatalanguage, binary gdl).
 *
 * IPS_Start runs "gdl -quiet" as a child process on a pseudo-terminal (GDL's
 * READ aborts when its standard input is a plain pipe), reports to the
 * registered IPS_Manager what IDL would (prompt, working directory, path,
 * server ready) and then serves the command queue on the calling "IDL"
 * thread until IPS_Stop. Each command runs in GDL; its real output goes back
 * through sendMessageToWorkbench, framed by commandStarted/commandFinished.
 * GDL's prompt is set to a marker so that the end of a command is known; a
 * stall without the marker while GDL waits on the terminal is an input
 * request (READ, GET_KBRD). Only the natives that the Java code calls exist.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <poll.h>
#include <pthread.h>
#include <pty.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define MARKER "<@IPS@> "
/* sets the marker as GDL's prompt; the line GDL echoes does not hold the marker itself */
#define SET_MARKER "!prompt = '<@IPS' + '@> '"
#define GDL_PROMPT "GDL> "
#define IDL_PROMPT "IDL> "
#define TOUT_NLPOST 0x0004
#define CONTEXT_NORMAL 0
#define CONTEXT_COMPILE_ERR 1

/* ---------------------------------------------------------------- state */

typedef struct { char *s; size_t len, cap; } buf_t;

typedef struct cmd {
	char *text;
	int silent, update;
	struct cmd *next;
} cmd_t;

typedef struct { char **v; int n, cap; } strlist_t;

typedef struct { char *file; int line; int enabled; } bp_t;

static jobject g_manager;            /* global ref to the IPS_Manager */
static pid_t g_pid = -1;             /* GDL child */
static int g_fd = -1;                /* pty master */
static pthread_t g_idl_thread;
static int g_running;                /* the serving loop runs */
static int g_stop;                   /* IPS_Stop asked for the end */
static int g_executing;              /* a command is in GDL */
static int g_rows = 24, g_cols = 80;

/* one conversation with GDL at a time; recursive for inline execution */
static pthread_mutex_t g_gdl = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
/* one command at a time, from its commandStarted to its commandFinished; taken before g_gdl */
static pthread_mutex_t g_cmd = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_mutex_t g_q = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_qcond = PTHREAD_COND_INITIALIZER;
static cmd_t *g_head, *g_tail;
static int g_atomic_depth;
static pthread_t g_atomic_owner;

static pthread_mutex_t g_data = PTHREAD_MUTEX_INITIALIZER; /* history, prefs, breakpoints */
static strlist_t g_history, g_prefs;
static bp_t *g_bps;
static int g_nbps;
static volatile int g_answered;      /* an input answer was written */

static char *g_cwd, *g_path;
static strlist_t g_vars;            /* debug-model handle -> variable name */
static char *g_main_file;            /* the file whose main program was compiled last */

/* GDL has no breakpoints: a file with breakpoints is compiled from a copy with a stop at each */
static char *g_bproot;               /* folder of the copies: a file's copy is g_bproot + its path */
static strlist_t g_compiled_files;   /* files whose routines GDL compiled */
static strlist_t g_recompile;        /* compiled files whose breakpoints changed since */
static strlist_t g_stack_files;      /* files of the routines on GDL's stack at the last stop */
static strlist_t g_seen;             /* "routine name=value" of the variables at the last stop */
static int g_depth = 1;              /* GDL's call depth at the last stop */
static char *g_stop_routine, *g_stop_file;
static int g_stop_line;              /* where IDL stopped last: the next statement to run */
static const char *g_set_var;        /* "NAME = value" of a variable set from the Variables view */
static volatile int g_interrupted;   /* an abort was asked for the running command */

/* ---------------------------------------------------------------- helpers */

static void buf_add(buf_t *b, const char *s, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->len, s, n);
	b->len += n;
	b->s[b->len] = 0;
}

static void buf_drop(buf_t *b, size_t n)
{
	memmove(b->s, b->s + n, b->len - n);
	b->len -= n;
	b->s[b->len] = 0;
}

static void list_add(strlist_t *l, const char *s)
{
	if (l->n == l->cap) {
		l->cap = l->cap ? l->cap * 2 : 16;
		l->v = realloc(l->v, l->cap * sizeof(char *));
	}
	l->v[l->n++] = strdup(s);
}

static int in_list(const strlist_t *l, const char *s)
{
	for (int i = 0; i < l->n; i++)
		if (strcmp(l->v[i], s) == 0)
			return 1;
	return 0;
}

static int check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* Java strings travel as UTF-8 bytes both ways. */
static jstring jstr(JNIEnv *env, const char *s)
{
	if (s == NULL)
		return NULL;
	jsize n = (jsize)strlen(s);
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
	jstring r = (*env)->NewObject(env, c, m, a, (*env)->NewStringUTF(env, "UTF-8"));
	check(env);
	return r;
}

static char *cstr(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	jclass c = (*env)->FindClass(env, "java/lang/String");
	jmethodID m = (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray a = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
	if (check(env) || a == NULL)
		return strdup("");
	jsize n = (*env)->GetArrayLength(env, a);
	char *r = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)r);
	r[n] = 0;
	return r;
}

/* Calls a method of the manager (public or private) and clears any exception it throws. */
static void call(JNIEnv *env, const char *name, const char *sig, ...)
{
	if (g_manager == NULL)
		return;
	jclass c = (*env)->GetObjectClass(env, g_manager);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m == NULL) {
		check(env);
		return;
	}
	va_list ap;
	va_start(ap, sig);
	const char *ret = strchr(sig, ')') + 1;
	if (*ret == 'V')
		(*env)->CallVoidMethodV(env, g_manager, m, ap);
	else if (*ret == 'Z')
		(*env)->CallBooleanMethodV(env, g_manager, m, ap);
	else if (*ret == 'J')
		(*env)->CallLongMethodV(env, g_manager, m, ap);
	else
		(*env)->CallObjectMethodV(env, g_manager, m, ap);
	va_end(ap);
	check(env);
}

static jobject call_obj(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass c = (*env)->GetObjectClass(env, g_manager);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m == NULL) {
		check(env);
		return NULL;
	}
	va_list ap;
	va_start(ap, sig);
	jobject r = (*env)->CallObjectMethodV(env, g_manager, m, ap);
	va_end(ap);
	if (check(env))
		return NULL;
	return r;
}

static void call_str(JNIEnv *env, const char *name, const char *s)
{
	jstring j = jstr(env, s);
	call(env, name, "(Ljava/lang/String;)V", j);
	(*env)->DeleteLocalRef(env, j);
}

static void output(JNIEnv *env, const char *s, int flags)
{
	jstring j = jstr(env, s);
	call(env, "sendMessageToWorkbench", "(Ljava/lang/String;I)V", j, (jint)flags);
	(*env)->DeleteLocalRef(env, j);
}

static double now(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec + tv.tv_usec / 1e6;
}

static void write_all(const char *s, size_t n)
{
	while (n > 0 && g_fd >= 0) {
		ssize_t w = write(g_fd, s, n);
		if (w < 0) {
			if (errno == EINTR)
				continue;
			return;
		}
		s += w;
		n -= w;
	}
}

/* Sends one line to GDL. Tabs would start readline's completion, so they go as spaces. */
static void send_line(const char *s)
{
	char *l = strdup(s);
	for (char *p = l; *p; p++)
		if (*p == '\t' || *p == '\n' || *p == '\r')
			*p = ' ';
	write_all(l, strlen(l));
	write_all("\n", 1);
	free(l);
}

/*
 * What GDL's main thread waits on: 0 not waiting for the terminal, 1 waiting
 * for a line (readline), 2 reading single keys (GET_KBRD).
 */
static int input_wait(void)
{
	char path[64], line[256];
	snprintf(path, sizeof path, "/proc/%d/syscall", (int)g_pid);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return 0;
	long nr = -1;
	unsigned long a0 = 0;
	int ok = fgets(line, sizeof line, f) != NULL && sscanf(line, "%ld %lx", &nr, &a0) >= 1;
	fclose(f);
	if (!ok)
		return 0;
	if (nr == SYS_read && a0 == 0) {
		struct termios t;
		if (tcgetattr(g_fd, &t) == 0 && !(t.c_lflag & ICANON))
			return 2;
		return 1;
	}
	/* readline's wait watches the terminal alone (nfds 1); a wait on the X connection, such as
	   for a new window to show, watches other descriptors, and WAIT none */
	if (nr == SYS_pselect6)
		return a0 == 1;
#ifdef SYS_select
	if (nr == SYS_select)
		return a0 == 1;
#endif
	return 0;
}

static int ends_with(const char *s, size_t n, const char *t)
{
	size_t k = strlen(t);
	return n >= k && memcmp(s + n - k, t, k) == 0;
}

/* ---------------------------------------------------------------- talking to GDL */

typedef struct {
	JNIEnv *env;
	int forward;          /* send output to the workbench */
	buf_t capture;        /* or keep it here */
	int error;            /* GDL reported an error */
	char *errmsg;         /* its first message */
	char *held;           /* syntax error line waiting for its "At:" line */
	strlist_t compiled;   /* modules GDL compiled */
	int dead;             /* GDL went away */
	int stepping;         /* a step of the stand-in's runs: GDL's "Stepped to" lines are kept back */
	int stepped;          /* GDL reported a step */
	int again;            /* the step ran the breakpoint's stop where it began */
} xchg_t;

static void forward_line(xchg_t *x, const char *line)
{
	if (x->forward)
		output(x->env, line, TOUT_NLPOST);
	else {
		buf_add(&x->capture, line, strlen(line));
		buf_add(&x->capture, "\n", 1);
	}
}

/* Reads line lineno (1-based) of a file, without its line end. */
static char *file_line(const char *file, int lineno)
{
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return strdup("");
	char *line = NULL;
	size_t cap = 0;
	ssize_t n = 0;
	for (int i = 0; i < lineno && (n = getline(&line, &cap, f)) >= 0; i++)
		;
	fclose(f);
	if (n < 0 || line == NULL) {
		free(line);
		return strdup("");
	}
	line[strcspn(line, "\r\n")] = 0;
	return line;
}

/*
 * A syntax error in a file is given in IDL's form inside the compile-error
 * output context: the source line, a caret under the column, the message and
 * "  At: file, Line n".
 */
static void compile_error(xchg_t *x, const char *msg, const char *file, int lineno, int col)
{
	JNIEnv *env = x->env;
	jclass c = (*env)->GetObjectClass(env, g_manager);
	jmethodID m = (*env)->GetMethodID(env, c, "createCompileErrorContext",
			"(IILjava/lang/String;)Lcom/cyroro/jdml/ips/CompileErrorContext;");
	jobject ctx = NULL;
	if (m != NULL)
		ctx = (*env)->CallObjectMethod(env, g_manager, m, (jint)lineno, (jint)col, jstr(env, file));
	check(env);
	call(env, "setIDLOutputContext", "(ILcom/cyroro/jdml/ips/CompileErrorContext;)V",
			(jint)CONTEXT_COMPILE_ERR, ctx);
	char *src = file_line(file, lineno);
	forward_line(x, src);
	char *caret = malloc(col + 2);
	int i = 0;
	for (; i < col - 1; i++)
		caret[i] = (src[i] == '\t') ? '\t' : ' ';
	caret[i++] = '^';
	caret[i] = 0;
	forward_line(x, caret);
	forward_line(x, msg);
	char *at = malloc(strlen(file) + 64);
	sprintf(at, "  At: %s, Line %d", file, lineno);
	forward_line(x, at);
	call(env, "setIDLOutputContext", "(ILcom/cyroro/jdml/ips/CompileErrorContext;)V",
			(jint)CONTEXT_NORMAL, (jobject)NULL);
	free(src);
	free(caret);
	free(at);
}

static void note_error(xchg_t *x, const char *line)
{
	if (x->errmsg == NULL)
		x->errmsg = strdup(line + 2);
}

/*
 * IDL's iTools tell the workbench of their changes through idlNotify. The stand-in's iTools
 * routines (stubs/idl_dir/lib/idldt_itool_notify.pro) print such a notification as one line:
 * NOTIFY_MARKER, the notification's name, then its string parameters, each after a tab.
 */
#define NOTIFY_MARKER "<@IPS-NOTIFY@> "

static void itool_notify(JNIEnv *env, const char *line)
{
	jclass vc = (*env)->FindClass(env, "com/cyroro/jdml/ips/IDLVariable");
	if (vc == NULL) {
		check(env);
		return;
	}
	jmethodID set = (*env)->GetMethodID(env, vc, "setString", "(Ljava/lang/String;)V");
	char *s = strdup(line + strlen(NOTIFY_MARKER)), *save;
	char *name = strtok_r(s, "\t", &save), *value;
	jobject p[2] = {NULL, NULL};
	for (int i = 0; i < 2 && (value = strtok_r(NULL, "\t", &save)) != NULL; i++) {
		p[i] = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
		jstring j = jstr(env, value);
		(*env)->CallVoidMethod(env, p[i], set, j);
		(*env)->DeleteLocalRef(env, j);
	}
	jstring jn = jstr(env, name ? name : "");
	call(env, "idlNotify", "(Ljava/lang/String;Lcom/cyroro/jdml/ips/IDLVariable;Lcom/cyroro/jdml/ips/IDLVariable;)J",
			jn, p[0], p[1]);
	(*env)->DeleteLocalRef(env, jn);
	for (int i = 0; i < 2; i++)
		if (p[i] != NULL)
			(*env)->DeleteLocalRef(env, p[i]);
	free(s);
}

static void chomp(char *s);

/* An enabled breakpoint in file at line (at any line when line is 0). */
static int has_bp(const char *file, int line)
{
	int r = 0;
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_nbps && !r; i++)
		r = g_bps[i].enabled && strcmp(g_bps[i].file, file) == 0 && (line == 0 || g_bps[i].line == line);
	pthread_mutex_unlock(&g_data);
	return r;
}

/* A line of GDL's without the copies' folder, so that it names the files that the workbench knows. */
static char *to_original(const char *line)
{
	size_t k = strlen(g_bproot);
	char *r = malloc(strlen(line) + 1), *o = r;
	for (const char *p = line; *p;)
		if (strncmp(p, g_bproot, k) == 0)
			p += k;
		else
			*o++ = *p++;
	*o = 0;
	return r;
}

static void handle_line(xchg_t *x, const char *line)
{
	if (strncmp(line, NOTIFY_MARKER, strlen(NOTIFY_MARKER)) == 0) {
		itool_notify(x->env, line);
		return;
	}
	if (g_bproot != NULL && strstr(line, g_bproot) != NULL) {
		/* from a breakpoint copy: its stop at a breakpoint is told as IDL tells a breakpoint */
		char *own = to_original(line), routine[256], file[4096];
		int n, skip = 0;
		if (sscanf(own, "%% Stop encountered: %255s %d %4095[^\n]", routine, &n, file) == 3) {
			chomp(file);
			if (x->stepping && g_stop_routine && strcmp(routine, g_stop_routine) == 0 && n == g_stop_line)
				skip = x->again = 1;
			else if (has_bp(file, n)) {
				char *bp = malloc(strlen(own) + 8);
				sprintf(bp, "%% Breakpoint at: %s", own + 20);
				free(own);
				own = bp;
			}
		}
		if (!skip)
			handle_line(x, own);
		free(own);
		return;
	}
	if (strncmp(line, "% Stepped to: ", 14) == 0) {
		x->stepped = 1;
		if (x->stepping)
			return;
	}
	if (x->held != NULL) {
		char file[4096];
		int lineno, col;
		if (*line == 0)
			return; /* GDL may put a blank line before the "At:" line */
		char *held = x->held;
		x->held = NULL;
		if (sscanf(line, "  At: %4095[^,], Line %d Column %d", file, &lineno, &col) == 3) {
			compile_error(x, held, file, lineno, col);
			free(held);
			return;
		}
		forward_line(x, held);
		free(held);
	}
	if (strncmp(line, "% Parser syntax error", 21) == 0 || strncmp(line, "% Syntax error", 14) == 0
			|| strncmp(line, "% Lexer/Parser syntax error", 27) == 0) {
		x->error = 1;
		note_error(x, line);
		x->held = strdup(line);
		return;
	}
	if (strncmp(line, "% Execution halted at:", 22) == 0)
		x->error = 1;
	else if (strncmp(line, "% ", 2) == 0 && strncmp(line, "% Compiled module: ", 19) != 0
			&& strncmp(line, "% Program caused arithmetic error", 33) != 0)
		note_error(x, line);
	char name[256];
	if (sscanf(line, "%% Compiled module: %255[^.]", name) == 1)
		list_add(&x->compiled, name);
	forward_line(x, line);
}

static void flush_held(xchg_t *x)
{
	if (x->held != NULL) {
		forward_line(x, x->held);
		free(x->held);
		x->held = NULL;
	}
}

/*
 * Sends a line to GDL and reads until its prompt marker comes back. While
 * it runs, a stall with GDL waiting on the terminal is told to the manager
 * as an input request (only for forwarded commands).
 */
static void exchange(xchg_t *x, const char *text)
{
	buf_t in = {0};
	int reported = 0;
	double last = now();
	if (text != NULL)
		send_line(text);
	for (;;) {
		struct pollfd p = {g_fd, POLLIN, 0};
		int r = poll(&p, 1, 50);
		if (r > 0) {
			char tmp[8192];
			ssize_t n = read(g_fd, tmp, sizeof tmp);
			if (n <= 0) {
				if (n < 0 && errno == EINTR)
					continue;
				x->dead = 1;
				break;
			}
			for (ssize_t i = 0; i < n; i++)
				if (tmp[i] != '\r')
					buf_add(&in, tmp + i, 1);
			char *nl;
			while ((nl = memchr(in.s, '\n', in.len)) != NULL) {
				*nl = 0;
				handle_line(x, in.s);
				buf_drop(&in, nl - in.s + 1);
			}
			if (ends_with(in.s, in.len, MARKER)) {
				in.len -= strlen(MARKER);
				in.s[in.len] = 0;
				break;
			}
			reported = 0;
			last = now();
			continue;
		}
		if (r < 0 && errno == EINTR)
			continue;
		if (waitpid(g_pid, NULL, WNOHANG) == g_pid) {
			x->dead = 1;
			break;
		}
		if (g_answered) {
			g_answered = 0;
			reported = 0;
			last = now();
			continue;
		}
		if (reported || now() - last < 0.15)
			continue;
		if (in.len == strlen(GDL_PROMPT) && strcmp(in.s, GDL_PROMPT) == 0) {
			/* a session reset gave GDL its own prompt back */
			in.len = 0;
			send_line(SET_MARKER);
			continue;
		}
		int w = input_wait();
		/* GDL may have written its prompt just before it began to wait: read that first */
		struct pollfd again = {g_fd, POLLIN, 0};
		if (w != 0 && poll(&again, 1, 0) > 0)
			continue;
		if (w == 0) {
			if (in.len > 0 && x->forward && strncmp(MARKER, in.s, in.len) != 0) {
				flush_held(x);
				output(x->env, in.s, 0);
				in.len = 0;
			}
			continue;
		}
		if (!x->forward)
			continue;
		flush_held(x);
		reported = 1;
		if (w == 2)
			call(x->env, "requestGetKeyboard", "(I)V", (jint)1);
		else {
			jstring j = jstr(x->env, in.s);
			call(x->env, "requestIOLine", "(Ljava/lang/String;)V", j);
			(*x->env)->DeleteLocalRef(x->env, j);
		}
		in.len = 0;
	}
	flush_held(x);
	if (in.len > 0) {
		if (x->forward)
			output(x->env, in.s, 0);
		else
			buf_add(&x->capture, in.s, in.len);
	}
	free(in.s);
}

/* Runs an internal statement in GDL and returns its output (caller frees). */
static char *query(JNIEnv *env, const char *text)
{
	xchg_t x = {0};
	x.env = env;
	pthread_mutex_lock(&g_gdl);
	exchange(&x, text);
	pthread_mutex_unlock(&g_gdl);
	free(x.errmsg);
	for (int i = 0; i < x.compiled.n; i++)
		free(x.compiled.v[i]);
	free(x.compiled.v);
	if (x.capture.s == NULL)
		return strdup("");
	return x.capture.s;
}

static void chomp(char *s)
{
	size_t n = strlen(s);
	while (n > 0 && (s[n - 1] == '\n' || s[n - 1] == ' '))
		s[--n] = 0;
}

/* Tells the manager when GDL's working directory or !PATH changed. */
static void notify_changes(JNIEnv *env)
{
	char path[64], dir[4096];
	snprintf(path, sizeof path, "/proc/%d/cwd", (int)g_pid);
	ssize_t n = readlink(path, dir, sizeof dir - 1);
	if (n > 0) {
		dir[n] = 0;
		if (g_cwd == NULL || strcmp(g_cwd, dir) != 0) {
			free(g_cwd);
			g_cwd = strdup(dir);
			call_str(env, "workingDirChanged", dir);
		}
	}
	char *p = query(env, "print, !path, format='(A)'");
	chomp(p);
	if (g_path == NULL || strcmp(g_path, p) != 0) {
		free(g_path);
		g_path = p;
		call_str(env, "pathChanged", p);
	} else
		free(p);
}

/* Whether a statement can begin on line i (0-based) of a file's lines. */
static int can_stop(const strlist_t *lines, int i)
{
	if (i > 0) { /* a line continued from the one before */
		const char *prev = lines->v[i - 1];
		size_t n = strcspn(prev, ";");
		while (n > 0 && strchr(" \t\r\n", prev[n - 1]))
			n--;
		if (n > 0 && prev[n - 1] == '$')
			return 0;
	}
	const char *p = lines->v[i] + strspn(lines->v[i], " \t");
	if (strchr(";\r\n", *p))
		return 0;
	size_t w = strspn(p, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_$");
	static const char *decl[] = {"pro", "function", "else", "compile_opt", "common", "forward_function",
			"end", "endif", "endelse", "endfor", "endforeach", "endwhile", "endrep", "endcase", "endswitch"};
	for (size_t j = 0; j < sizeof decl / sizeof decl[0]; j++)
		if (w == strlen(decl[j]) && strncasecmp(p, decl[j], w) == 0)
			return 0;
	const char *q = p + w + strspn(p + w, " \t");
	return !(w > 0 && q[0] == ':' && q[1] != ':'); /* a label or a CASE branch */
}

/*
 * Writes the copy of a file in which each line with an enabled breakpoint begins with a stop
 * and returns its path; NULL when the file has none. A breakpoint on a line where no statement
 * can begin (blank, comment, continued, declaration, END, label) stops at the next that can.
 */
static char *bp_copy(const char *file)
{
	if (!has_bp(file, 0))
		return NULL;
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return NULL;
	strlist_t lines = {0};
	char *l = NULL;
	size_t cap = 0;
	while (getline(&l, &cap, f) >= 0)
		list_add(&lines, l);
	free(l);
	fclose(f);
	char *stop = calloc(lines.n + 1, 1);
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_nbps; i++)
		if (g_bps[i].enabled && strcmp(g_bps[i].file, file) == 0) {
			int k = g_bps[i].line - 1;
			while (k >= 0 && k < lines.n && !can_stop(&lines, k))
				k++;
			if (k >= 0 && k < lines.n)
				stop[k] = 1;
		}
	pthread_mutex_unlock(&g_data);
	char *copy = NULL;
	char root[] = "/tmp/idl_ips_bpXXXXXX";
	if (g_bproot != NULL || mkdtemp(root) != NULL) {
		if (g_bproot == NULL)
			g_bproot = strdup(root);
		copy = malloc(strlen(g_bproot) + strlen(file) + 2);
		sprintf(copy, "%s%s%s", g_bproot, file[0] == '/' ? "" : "/", file);
		for (char *p = copy + strlen(g_bproot) + 1; (p = strchr(p, '/')) != NULL; p++) {
			*p = 0;
			mkdir(copy, 0700);
			*p = '/';
		}
		FILE *o = fopen(copy, "w");
		for (int i = 0; o != NULL && i < lines.n; i++)
			fprintf(o, "%s%s", stop[i] ? "stop & " : "", lines.v[i]);
		if (o == NULL || fclose(o) != 0) {
			free(copy);
			copy = NULL;
		}
	}
	for (int i = 0; i < lines.n; i++)
		free(lines.v[i]);
	free(lines.v);
	free(stop);
	return copy;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw)
{
	return remove(path);
}

/* The copies' folder goes when the session ends (IPS_Start returns, or the library is unloaded). */
static void remove_bproot(void)
{
	if (g_bproot == NULL)
		return;
	nftw(g_bproot, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
	free(g_bproot);
	g_bproot = NULL;
}

__attribute__((destructor)) static void unloaded(void)
{
	remove_bproot();
}

/* A compile or run of a file that holds breakpoints compiles its copy: the command to send instead, or NULL. */
static char *bp_command(const char *text)
{
	const char *p = text + strspn(text, " ");
	size_t k = strncasecmp(p, ".compile ", 9) == 0 ? 8 : strncasecmp(p, ".run ", 5) == 0 ? 4 : 0;
	if (k == 0)
		return NULL;
	const char *a = p + k + strspn(p + k, " ");
	char file[4096];
	size_t n = strcspn(a, " ,");
	if (*a == '\'' || *a == '"') {
		a++;
		n = strcspn(a, a[-1] == '\'' ? "'" : "\"");
		if (a[n] == 0 || a[n + 1 + strspn(a + n + 1, " ")] != 0)
			return NULL;
	} else if (a[n + strspn(a + n, " ")] != 0)
		return NULL;
	if (n == 0 || n >= sizeof file)
		return NULL;
	snprintf(file, sizeof file, "%.*s", (int)n, a);
	char *copy = bp_copy(file);
	if (copy == NULL)
		return NULL;
	char *r = malloc(k + strlen(copy) + 4);
	char q = strchr(copy, '\'') ? '"' : '\'';
	sprintf(r, "%.*s %c%s%c", (int)k, p, q, copy, q);
	free(copy);
	return r;
}

/* Compiles again, with their breakpoints, the files whose breakpoints changed whose routines are not running. */
static void recompile_pending(JNIEnv *env)
{
	strlist_t todo = {0};
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_recompile.n; i++)
		if (in_list(&g_stack_files, g_recompile.v[i]))
			continue;
		else {
			list_add(&todo, g_recompile.v[i]);
			free(g_recompile.v[i]);
			g_recompile.v[i--] = g_recompile.v[--g_recompile.n];
		}
	pthread_mutex_unlock(&g_data);
	for (int i = 0; i < todo.n; i++) {
		char *q = malloc(strlen(todo.v[i]) + 16);
		sprintf(q, ".compile '%s'", todo.v[i]);
		char *c = bp_command(q);
		free(query(env, c ? c : q));
		free(c);
		free(q);
		free(todo.v[i]);
	}
	free(todo.v);
}

/* How many routine levels GDL's stack holds, $MAIN$ included. */
static int stack_depth(JNIEnv *env)
{
	char *t = query(env, "help, /traceback");
	int n = 0;
	for (char *p = t; *p; p++)
		n += *p == '\n';
	free(t);
	return n;
}

/*
 * GDL's .step runs one statement and has no .stepover or .out: step over runs .step until the
 * stack is no deeper than at the last stop, step out until it is less deep. A step that runs
 * the breakpoint's stop where it began steps on.
 */
static void step(JNIEnv *env, xchg_t *x, int mode)
{
	int depth = g_depth;
	x->stepping = 1;
	for (;;) {
		x->stepped = x->again = 0;
		exchange(x, ".step");
		if (x->dead || x->error || g_interrupted)
			break;
		if (x->again)
			continue;
		if (!x->stepped || mode == 0)
			break;
		int d = stack_depth(env);
		if (mode == 1 ? d <= depth : d < depth)
			break;
	}
	x->stepping = 0;
}

static const struct { const char *name; int code; } types[] = {
	{"UNDEFINED", 0}, {"BYTE", 1}, {"INT", 2}, {"LONG", 3}, {"FLOAT", 4}, {"DOUBLE", 5},
	{"COMPLEX", 6}, {"STRING", 7}, {"STRUCT", 8}, {"DCOMPLEX", 9}, {"POINTER", 10},
	{"OBJREF", 11}, {"UINT", 12}, {"ULONG", 13}, {"LONG64", 14}, {"ULONG64", 15},
};

/* The type code of a HELP type name at p, or -1. */
static int type_code(const char *p)
{
	for (size_t i = 0; i < sizeof types / sizeof types[0]; i++) {
		size_t k = strlen(types[i].name);
		if (strncmp(p, types[i].name, k) == 0 && (p[k] == ' ' || p[k] == '\n' || p[k] == 0))
			return types[i].code;
	}
	return -1;
}

/* Creates a variable of the debug model; its handle is its place in g_vars, which gets its IDL expression. */
static jobject new_variable(JNIEnv *env, jobject parent, const char *name, const char *expr, int type,
		char *value, int flags)
{
	int dims = 0;
	if (strncmp(value, "Array[", 6) == 0) {
		dims = 1;
		for (char *p = value; *p; p++)
			dims += *p == ',';
		flags |= 0x0004; /* indexable */
	}
	size_t n = strlen(value);
	if (type == 7 && n >= 2 && value[0] == '\'' && value[n - 1] == '\'') {
		value[n - 1] = 0;
		value++;
	}
	pthread_mutex_lock(&g_data);
	jlong cookie = g_vars.n;
	list_add(&g_vars, expr);
	pthread_mutex_unlock(&g_data);
	jstring jn = jstr(env, name), jv = jstr(env, value);
	jobject v = call_obj(env, "createVariable",
			"(Lcom/cyroro/jdml/ips/IIDLVariableContainer;ILjava/lang/String;Ljava/lang/String;IJI"
			"Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)"
			"Lcom/cyroro/idldt/core/ips/debugmodel/IDLVariable;",
			parent, (jint)type, jn, jv, (jint)flags, cookie, (jint)dims,
			(jobject)NULL, (jobject)NULL, (jobject)NULL);
	(*env)->DeleteLocalRef(env, jn);
	(*env)->DeleteLocalRef(env, jv);
	return v;
}

/* A structure variable gets a child per tag, from HELP, expr, /STRUCTURE (text). */
static void add_fields(JNIEnv *env, jobject parent, const char *expr, char *text, int depth)
{
	char *save;
	for (char *line = strtok_r(text, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
		char tag[256];
		int k = 0;
		if (line[0] != ' ' || sscanf(line, " %255s %n", tag, &k) != 1)
			continue;
		char *value = line + k;
		int type = type_code(value);
		if (type < 0)
			continue;
		value += strcspn(value, " ");
		value += strspn(value, " ");
		chomp(value);
		char *path = malloc(strlen(expr) + strlen(tag) + 2);
		sprintf(path, "%s.%s", expr, tag);
		jobject v = new_variable(env, parent, tag, path, type, value, 0);
		if (v != NULL && type == 8 && depth < 4) {
			char *q = malloc(strlen(path) + 32);
			sprintf(q, "help, %s, /structure", path);
			char *fields = query(env, q);
			add_fields(env, v, path, fields, depth + 1);
			free(fields);
			free(q);
		}
		if (v != NULL)
			(*env)->DeleteLocalRef(env, v);
		free(path);
	}
}

/*
 * A variable of a frame from its HELP line after the name; a structure has a child per tag, and
 * expr is what GDL reads and sets it by. A variable that differs from the last stop is marked
 * changed, so that the debug model takes its new value, as is the variable that the command set
 * from the Variables view. Returns 0 for a line that tells no variable.
 */
static int add_variable(JNIEnv *env, jobject frame, const char *routine, const char *name, const char *expr,
		char *line, strlist_t *seen)
{
	line += strspn(line, " ");
	int type = type_code(line);
	char *value = strstr(line, "= ");
	if (type <= 0 || value == NULL)
		return 0;
	value += 2;
	value += strspn(value, " ");
	char *fields = NULL;
	if (type == 8) {
		char *q = malloc(strlen(expr) + 32);
		sprintf(q, "help, %s, /structure", expr);
		fields = query(env, q);
		free(q);
	}
	char *desc = malloc(strlen(routine) + strlen(name) + strlen(value) + (fields ? strlen(fields) : 0) + 4);
	sprintf(desc, "%s %s=%s%s", routine, name, value, fields ? fields : "");
	size_t k = strlen(expr);
	int set = g_set_var && strncasecmp(g_set_var, expr, k) == 0 && strchr(" .[", g_set_var[k]);
	jobject v = new_variable(env, frame, name, expr, type, value, in_list(&g_seen, desc) && !set ? 0 : 0x0010);
	list_add(seen, desc);
	free(desc);
	if (v != NULL && fields != NULL)
		add_fields(env, v, expr, fields, 0);
	free(fields);
	if (v != NULL)
		(*env)->DeleteLocalRef(env, v);
	return 1;
}

/* The variables of a caller's level (1 is $MAIN$), named by SCOPE_VARNAME and read through SCOPE_VARFETCH. */
static void add_level_variables(JNIEnv *env, jobject frame, const char *routine, int level, strlist_t *seen)
{
	char q[64], *save;
	snprintf(q, sizeof q, "print, scope_varname(level=%d), format='(A)'", level);
	char *names = query(env, q);
	for (char *name = strtok_r(names, "\n", &save); name != NULL; name = strtok_r(NULL, "\n", &save)) {
		chomp(name);
		if (*name == 0 || *name == '%')
			continue;
		char *expr = malloc(strlen(name) + 48), *h = malloc(strlen(name) + 56);
		sprintf(expr, "(scope_varfetch('%s', level=%d))", name, level);
		sprintf(h, "help, %s, 0", expr); /* GDL's HELP of one structure alone lists its tags instead */
		char *help = query(env, h), *line = help + strcspn(help, " \n");
		line += strspn(line, " \n"); /* after the name, which a long one ends with a line break */
		line[strcspn(line, "\n")] = 0;
		add_variable(env, frame, routine, name, expr, line, seen);
		free(help);
		free(h);
		free(expr);
	}
	free(names);
}

/*
 * Gives the debug model GDL's stack and the variables of each level, the current one read from
 * HELP: its traceback ("% At ROUTINE LINE FILE", a line per caller, $MAIN$ last) makes a stack
 * frame per level, each variable line a variable of the top frame. The top frame's line is the
 * statement to run next, which GDL's .SKIP 0 tells without skipping anything (GDL's traceback
 * gives the line run last).
 */
static void update_debug_model(JNIEnv *env)
{
	jobject frames = call_obj(env, "createStackFramesDTO", "()Lcom/cyroro/jdml/ips/StackFramesDTO;");
	if (frames == NULL)
		return;
	char *help = query(env, "help");
	char *names[64], *files[64], *rest = help;
	int lines[64], n = 0;
	if (strncmp(rest, "% At ", 5) == 0) {
		rest += 4;
		while (n < 64) {
			char *e = rest + strcspn(rest, "\n"), name[256] = "", file[4096] = "";
			int end = *e == 0, line = 0;
			*e = 0;
			sscanf(rest, " %255s %d %4095[^\n]", name, &line, file);
			chomp(file);
			names[n] = strdup(name);
			files[n] = strdup(file);
			lines[n++] = line;
			rest = end ? e : e + 1;
			if (end || strcmp(name, "$MAIN$") == 0 || strncmp(rest, "     ", 5) != 0)
				break;
		}
	}
	if (n == 0) {
		names[0] = strdup("$MAIN$");
		files[0] = strdup("");
		lines[n++] = 0;
	}
	if (n > 1 || lines[0] > 0) {
		char *skip = query(env, ".skip 0"), name[256];
		int line;
		if (sscanf(skip, "%% Skipped to: %255s %d", name, &line) == 2 && strcmp(name, names[0]) == 0)
			lines[0] = line;
		free(skip);
	}
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_vars.n; i++)
		free(g_vars.v[i]);
	g_vars.n = 0;
	for (int i = 0; i < g_stack_files.n; i++)
		free(g_stack_files.v[i]);
	g_stack_files.n = 0;
	for (int i = 0; i < n; i++)
		if (*files[i])
			list_add(&g_stack_files, files[i]);
	pthread_mutex_unlock(&g_data);
	strlist_t seen = {0};
	jclass fc = (*env)->GetObjectClass(env, frames);
	(*env)->CallVoidMethod(env, frames, (*env)->GetMethodID(env, fc, "setSizes", "(III)V"), n, n, 0);
	check(env);
	jobject frame = NULL;
	for (int i = n - 1; i >= 0; i--) {
		jstring jr = jstr(env, names[i]), jf = jstr(env, files[i]);
		jobject f = call_obj(env, "createStackFrame",
				"(Lcom/cyroro/jdml/ips/IIDLStackFrameContainer;Ljava/lang/String;Ljava/lang/String;III)"
				"Lcom/cyroro/idldt/core/ips/debugmodel/IDLStackFrame;",
				frames, jr, jf, (jint)lines[i], (jint)(n - i), (jint)0x0008);
		(*env)->DeleteLocalRef(env, jr);
		(*env)->DeleteLocalRef(env, jf);
		if (i == 0)
			frame = f;
		else if (f != NULL) {
			add_level_variables(env, f, names[i], n - i, &seen);
			(*env)->DeleteLocalRef(env, f);
		}
	}
	free(g_stop_routine);
	free(g_stop_file);
	g_stop_routine = names[0];
	g_stop_file = files[0];
	g_stop_line = lines[0];
	g_depth = n;
	for (int i = 1; i < n; i++) {
		free(names[i]);
		free(files[i]);
	}
	char *save, *name = NULL;
	for (char *line = strtok_r(rest, "\n", &save); line != NULL && frame != NULL;
			line = strtok_r(NULL, "\n", &save)) {
		if (strncmp(line, "Compiled ", 9) == 0)
			break;
		if (line[0] == '%')
			continue;
		if (line[0] != ' ') {
			name = line;
			line += strcspn(line, " ");
			if (*line == 0)
				continue; /* a long name: the rest follows on the next line */
			*line++ = 0;
		}
		if (name != NULL && add_variable(env, frame, g_stop_routine, name, name, line, &seen))
			name = NULL;
	}
	free(help);
	for (int i = 0; i < g_seen.n; i++)
		free(g_seen.v[i]);
	free(g_seen.v);
	g_seen = seen;
	if (frame != NULL)
		call(env, "suspendDebugModel",
				"(Lcom/cyroro/jdml/ips/StackFramesDTO;Lcom/cyroro/jdml/ips/SystemVariableDTO;"
				"Lcom/cyroro/jdml/ips/HeapVariableDTO;)V",
				frames, (jobject)NULL, (jobject)NULL);
}

/* Reports GDL's end: an EXIT is IDL's exit, which ends the serving, anything else a lost process,
   after which the serving goes on so that a session reset can start GDL again. */
static void gdl_gone(JNIEnv *env)
{
	int status = 0;
	if (g_pid > 0)
		waitpid(g_pid, &status, 0);
	g_pid = -1;
	if (g_stop || WIFEXITED(status))
		g_running = 0;
	if (g_stop)
		return;
	if (WIFEXITED(status))
		call(env, "exitDone", "()V");
	else {
		char msg[64];
		snprintf(msg, sizeof msg, "%% gdl ended by signal %d", WIFSIGNALED(status) ? WTERMSIG(status) : 0);
		output(env, msg, TOUT_NLPOST);
		call(env, "error", "(I)V", (jint)1);
	}
}

static void add_history(const char *text)
{
	char stamp[64];
	struct timeval tv;
	struct tm tm;
	static const char *mon[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	gettimeofday(&tv, NULL);
	localtime_r(&tv.tv_sec, &tm);
	snprintf(stamp, sizeof stamp, "<!-- %02d-%s-%04d %02d:%02d:%02d.%03d -->", tm.tm_mday,
			mon[tm.tm_mon], tm.tm_year + 1900, tm.tm_hour, tm.tm_min, tm.tm_sec,
			(int)(tv.tv_usec / 1000));
	char *e = malloc(strlen(text) + strlen(stamp) + 2);
	sprintf(e, "%s %s", text, stamp);
	pthread_mutex_lock(&g_data);
	list_add(&g_history, e);
	pthread_mutex_unlock(&g_data);
	free(e);
}

/*
 * The debug model takes IDL as stopped where GDL is: at its main level, or in a routine at a
 * breakpoint, a step, an error or an interrupt. A command that does not update the debug model
 * leaves IDL where the last update found it, which is told again, so that IDL no longer counts as
 * running once the command is done.
 */
static void report_stop(JNIEnv *env, int status, int update)
{
	if (update)
		update_debug_model(env);
	jstring file = jstr(env, g_stop_file ? g_stop_file : ""), routine = jstr(env, g_stop_routine ? g_stop_routine : "$MAIN$");
	call(env, "interpreterStopped", "(Ljava/lang/String;Ljava/lang/String;II)V", file, routine,
			(jint)g_stop_line, (jint)(g_depth > 1 ? status : 0));
	(*env)->DeleteLocalRef(env, file);
	(*env)->DeleteLocalRef(env, routine);
}

/* Tells the workbench that the command has finished, with its status, error message and time. */
static void command_finished(JNIEnv *env, int status, const char *msg, double t)
{
	jstring j = jstr(env, msg);
	call(env, "commandFinished", "(ILjava/lang/String;D)V", (jint)status, j, (jdouble)t);
	(*env)->DeleteLocalRef(env, j);
}

/* Runs one command as IDL would, with the callbacks around it. */
static int spawn_gdl(JNIEnv *env);

static void execute(JNIEnv *env, cmd_t *c)
{
	if (!c->silent)
		add_history(c->text);
	call(env, "commandStarted", "()V");
	const char *t1 = c->text;
	while (*t1 == ' ')
		t1++;
	if (strncasecmp(t1, ".reset_session", 14) == 0 || strncasecmp(t1, ".full_reset_session", 19) == 0) {
		/* a reset session is a fresh GDL (GDL's own reset is not safe with its graphics started),
		   also after GDL has ended */
		double t0 = now();
		pthread_mutex_lock(&g_gdl);
		if (g_pid > 0) {
			send_line("exit");
			waitpid(g_pid, NULL, 0);
		}
		close(g_fd);
		int dead = spawn_gdl(env);
		pthread_mutex_unlock(&g_gdl);
		if (!dead) {
			pthread_mutex_lock(&g_data);
			g_compiled_files.n = g_recompile.n = g_stack_files.n = 0; /* the fresh GDL compiled none */
			pthread_mutex_unlock(&g_data);
			call(env, "resetDone", "()V");
			notify_changes(env);
			report_stop(env, 0, 1);
		}
		command_finished(env, dead ? -1 : 0, "", now() - t0);
		return;
	}
	if (g_pid < 0) {
		/* GDL has ended: nothing runs until a session reset starts it again */
		const char *msg = "% IDL is not running. Reset the IDL session to start it again.";
		output(env, msg, TOUT_NLPOST);
		command_finished(env, -1, msg + 2, 0);
		return;
	}
	if (strncasecmp(t1, ".edit ", 6) == 0) {
		/* GDL has no .edit: as IDL does, the workbench is asked to open each named file */
		double t0 = now();
		char *names = strdup(t1 + 6), *save;
		for (char *n = strtok_r(names, " ,", &save); n; n = strtok_r(NULL, " ,", &save)) {
			char q[4200];
			n += strspn(n, "'\""); /* a quoted name, as .compile takes it */
			n[strcspn(n, "'\"")] = 0;
			const char *base = strrchr(n, '/');
			snprintf(q, sizeof q, "print, file_which('%s%s', /include_current_dir), format='(A)'", n,
					strchr(base ? base : n, '.') ? "" : ".pro");
			char *file = query(env, q);
			chomp(file);
			/* the path is the last line, after any note of GDL's that it compiled FILE_WHICH */
			char *last = strrchr(file, '\n') ? strrchr(file, '\n') + 1 : file;
			call_str(env, "requestOpenFile", *last && *last != '%' ? last : n);
			free(file);
		}
		free(names);
		report_stop(env, 0, c->update);
		command_finished(env, 0, "", now() - t0);
		return;
	}
	if (strncasecmp(t1, "widget_control,/reset", 21) == 0) {
		/* GDL's WIDGET_CONTROL has no /RESET (the clean-up line of the debugger's stop): the
		   managed widgets are destroyed here and the rest of the line runs */
		free(query(env, "foreach ips_w, widget_info(/managed) do if ips_w ne 0 then widget_control, ips_w, /destroy"));
		free(query(env, "delvar, ips_w"));
		t1 += 21 + strspn(t1 + 21, " ");
		t1 += *t1 == '&';
		memmove(c->text, t1, strlen(t1) + 1);
		t1 = c->text;
	}
	/* GDL is held only for the exchange: the calls into Java below may wait on Java locks whose
	   holders call natives in turn */
	pthread_mutex_lock(&g_gdl);
	recompile_pending(env);
	g_interrupted = 0;
	xchg_t x = {0};
	x.env = env;
	x.forward = 1;
	double t0 = now();
	g_executing = 1;
	/* GDL has no .go: the last compiled main program runs again from its file with .run */
	char *run = NULL;
	if (strncasecmp(t1, ".go", 3) == 0 && (t1[3] == 0 || t1[3] == ' ') && g_main_file) {
		run = malloc(strlen(g_main_file) + 6);
		sprintf(run, ".run %s", g_main_file);
	}
	char *bp = bp_command(run ? run : c->text);
	int mode = strcasecmp(t1, ".step") == 0 ? 0 : strcasecmp(t1, ".stepover") == 0 ? 1
			: strcasecmp(t1, ".out") == 0 ? 2 : -1;
	if (mode >= 0)
		step(env, &x, mode);
	else
		exchange(&x, bp ? bp : run ? run : c->text);
	free(bp);
	free(run);
	g_executing = 0;
	for (int i = 0; i < x.compiled.n; i++)
		if (strcmp(x.compiled.v[i], "$MAIN$") == 0 && strncasecmp(t1, ".compile ", 9) == 0) {
			free(g_main_file);
			g_main_file = strdup(t1 + 9);
		}
	double t = now() - t0;
	if (x.dead) {
		pthread_mutex_unlock(&g_gdl);
		/* its report waits on the display thread, which may wait here to run a command */
		pthread_mutex_unlock(&g_cmd);
		gdl_gone(env);
		pthread_mutex_lock(&g_cmd);
		free(x.errmsg);
		if (g_running)
			command_finished(env, -1, "", t);
		return;
	}
	int status = 0;
	if (x.error) {
		char *code = query(env, "print, !error_state.code");
		status = atoi(code);
		free(code);
		if (status == 0)
			status = -1;
	}
	pthread_mutex_unlock(&g_gdl);
	for (int i = 0; i < x.compiled.n; i++) {
		char q[512];
		snprintf(q, sizeof q, "print, routine_filepath('%s', /either), format='(A)'", x.compiled.v[i]);
		char *file = query(env, q);
		chomp(file);
		if (*file)
			call_str(env, "compilerOpenFile", file);
		pthread_mutex_lock(&g_data);
		if (*file && !in_list(&g_compiled_files, file))
			list_add(&g_compiled_files, file);
		pthread_mutex_unlock(&g_data);
		free(file);
		free(x.compiled.v[i]);
	}
	free(x.compiled.v);
	notify_changes(env);
	g_set_var = c->update == 2 ? c->text : NULL;
	report_stop(env, status, c->update);
	g_set_var = NULL;
	command_finished(env, status, x.error && x.errmsg ? x.errmsg : "", t);
	free(x.errmsg);
}

/* ---------------------------------------------------------------- natives */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1##name

NATIVE(void, RegisterJava)(JNIEnv *env, jobject self, jobject manager)
{
	if (g_manager != NULL)
		(*env)->DeleteGlobalRef(env, g_manager);
	g_manager = (*env)->NewGlobalRef(env, manager);
}

/* The IPS arguments that GDL also understands are passed on. */
static char **gdl_args(JNIEnv *env, jobjectArray args)
{
	int n = args ? (*env)->GetArrayLength(env, args) : 0;
	char **v = calloc(n + 3, sizeof(char *));
	int k = 0;
	v[k++] = strdup("gdl");
	v[k++] = strdup("-quiet");
	int pass = 0;
	for (int i = 1; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, args, i);
		if (s == NULL)
			continue;
		char *a = cstr(env, s);
		if (pass || strcmp(a, "-args") == 0 || strcmp(a, "-arg") == 0 || strncmp(a, "-pref=", 6) == 0) {
			v[k++] = a;
			if (strcmp(a, "-args") == 0)
				pass = 1;
			else if (strcmp(a, "-arg") == 0 && i + 1 < n) {
				i++;
				v[k++] = cstr(env, (*env)->GetObjectArrayElement(env, args, i));
			}
		} else
			free(a);
	}
	return v;
}

/*
 * IDL's preferences (those given to SetPreferences) are set in GDL's environment, where
 * PREF_GET (stubs/idl_dir/lib/pref_get.pro) reads them: the statement that sets them all, or NULL.
 */
static char *prefs_command(void)
{
	buf_t cmd = {0};
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_prefs.n; i++) {
		const char *p = g_prefs.v[i];
		size_t k = strcspn(p, " ");
		buf_add(&cmd, i ? " & setenv, '" : "setenv, '", i ? 12 : 9);
		buf_add(&cmd, p, k);
		buf_add(&cmd, "=", 1);
		for (const char *v = p + k + (p[k] != 0); *v; v++)
			buf_add(&cmd, *v == '\'' ? "''" : v, *v == '\'' ? 2 : 1);
		buf_add(&cmd, "'", 1);
	}
	pthread_mutex_unlock(&g_data);
	return cmd.s;
}

/* IDL keeps the preferences it is given in its user preference file (HOME/.idl/idl.pref, a line
   "NAME value" each), which IPS_Start reads: the file's name, or NULL without a HOME. */
static char *pref_file(void)
{
	const char *home = getenv("HOME");
	if (home == NULL || *home == 0)
		return NULL;
	char *f = malloc(strlen(home) + 16);
	sprintf(f, "%s/.idl/idl.pref", home);
	return f;
}

/* GDL's arguments, kept for a session reset, which starts GDL anew */
static char **g_argv;

/* Starts GDL on a pseudo-terminal and reads up to its first prompt; 0 when it runs. */
static int spawn_gdl(JNIEnv *env)
{
	struct winsize ws = {g_rows, g_cols, 0, 0};
	int fd;
	pid_t pid = forkpty(&fd, NULL, NULL, &ws);
	if (pid == 0) {
		struct termios t;
		tcgetattr(0, &t);
		t.c_lflag &= ~ECHO;
		tcsetattr(0, TCSANOW, &t);
		setenv("TERM", "dumb", 1);
		execvp("gdl", g_argv);
		fprintf(stderr, "%% Cannot start gdl: %s\n", strerror(errno));
		_exit(127);
	}
	if (pid < 0) {
		output(env, "% Cannot start gdl", TOUT_NLPOST);
		return -1;
	}
	g_fd = fd;
	g_pid = pid;
	g_running = 1;

	/* GDL's start-up text is kept back and its prompt becomes the marker at once (its start-up
	   warnings may come after its first prompt) */
	xchg_t x = {0};
	x.env = env;
	pthread_mutex_lock(&g_gdl);
	exchange(&x, SET_MARKER);
	pthread_mutex_unlock(&g_gdl);
	free(x.errmsg);
	free(x.capture.s);
	if (x.dead) {
		gdl_gone(env);
		return -1;
	}
	/* IDL finds its library routines in IDL_DIR/lib: put the stand-in's lib ahead of GDL's path */
	free(query(env, "if getenv('IDL_DIR') ne '' then !path = expand_path('+' + getenv('IDL_DIR') + '/lib') + ':' + !path"));
	char *prefs = prefs_command();
	if (prefs != NULL)
		free(query(env, prefs));
	free(prefs);
	return 0;
}

NATIVE(void, Start)(JNIEnv *env, jobject self, jobjectArray args)
{
	g_argv = gdl_args(env, args);
	g_idl_thread = pthread_self();
	g_stop = 0;
	/* the preferences kept from the sessions before */
	char *file = pref_file(), *l = NULL;
	size_t cap = 0;
	pthread_mutex_lock(&g_data);
	FILE *f = file != NULL && g_prefs.n == 0 ? fopen(file, "r") : NULL;
	while (f != NULL && getline(&l, &cap, f) >= 0) {
		l[strcspn(l, "\r\n")] = 0;
		if (*l)
			list_add(&g_prefs, l);
	}
	pthread_mutex_unlock(&g_data);
	if (f != NULL)
		fclose(f);
	free(l);
	free(file);
	if (spawn_gdl(env) != 0)
		return;
	call_str(env, "promptChanged", IDL_PROMPT);
	notify_changes(env);
	call(env, "serverReady", "()V");

	pthread_mutex_lock(&g_q);
	while (!g_stop && g_running) {
		if (g_head == NULL || (g_atomic_depth > 0)) {
			pthread_cond_wait(&g_qcond, &g_q);
			continue;
		}
		cmd_t *c = g_head;
		g_head = c->next;
		if (g_head == NULL)
			g_tail = NULL;
		pthread_mutex_unlock(&g_q);
		(*env)->PushLocalFrame(env, 64);
		pthread_mutex_lock(&g_cmd);
		execute(env, c);
		pthread_mutex_unlock(&g_cmd);
		(*env)->PopLocalFrame(env, NULL);
		free(c->text);
		free(c);
		pthread_mutex_lock(&g_q);
	}
	/* commands left in the queue are dropped */
	for (cmd_t *c = g_head; c != NULL;) {
		cmd_t *n = c->next;
		free(c->text);
		free(c);
		c = n;
	}
	g_head = g_tail = NULL;
	pthread_cond_broadcast(&g_qcond);
	pthread_mutex_unlock(&g_q);
	if (g_pid > 0)
		gdl_gone(env);
	close(g_fd);
	g_fd = -1;
	remove_bproot();
}

NATIVE(void, Stop)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_q);
	g_stop = 1;
	pthread_cond_broadcast(&g_qcond);
	pthread_mutex_unlock(&g_q);
	if (g_pid > 0) {
		if (g_executing)
			kill(g_pid, SIGINT);
		send_line("exit");
	}
}

NATIVE(void, DetachRemoteClient)(JNIEnv *env, jobject self)
{
	Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1Stop(env, self);
}

/*
 * Waits until no other thread runs a command and takes the command lock. The display thread runs
 * meanwhile what other threads hand it (Display.syncExec), on which the running command's calls
 * into the workbench may wait.
 */
static void lock_command(JNIEnv *env)
{
	jobject sync = NULL;
	jmethodID run = NULL;
	jclass dc = (*env)->FindClass(env, "org/eclipse/swt/widgets/Display");
	if (dc != NULL) {
		jobject d = (*env)->CallStaticObjectMethod(env, dc,
				(*env)->GetStaticMethodID(env, dc, "getCurrent", "()Lorg/eclipse/swt/widgets/Display;"));
		if (!check(env) && d != NULL)
			sync = (*env)->CallObjectMethod(env, d,
					(*env)->GetMethodID(env, dc, "getSynchronizer", "()Lorg/eclipse/swt/widgets/Synchronizer;"));
		if (!check(env) && sync != NULL)
			run = (*env)->GetMethodID(env, (*env)->FindClass(env, "org/eclipse/swt/widgets/Synchronizer"),
					"runAsyncMessages", "(Z)Z");
	}
	check(env);
	while (pthread_mutex_trylock(&g_cmd) != 0) {
		if (run != NULL) {
			(*env)->CallBooleanMethod(env, sync, run, JNI_TRUE);
			check(env);
		}
		usleep(5000);
	}
}

/*
 * Arguments as ExecuteString passes them: silent (no history entry),
 * update the debug model, wait until the command has run. A synchronous
 * command runs once the running one has finished (at once on the thread
 * that runs it or holds the atomic lock).
 */
NATIVE(void, ExecuteString)(JNIEnv *env, jobject self, jstring str, jboolean silent,
		jboolean update, jboolean sync)
{
	cmd_t *c = calloc(1, sizeof *c);
	c->text = cstr(env, str);
	c->silent = silent;
	c->update = update;
	/* a synchronous command runs on the caller's thread, as IDL serves any thread that holds it */
	if (sync) {
		lock_command(env);
		execute(env, c);
		pthread_mutex_unlock(&g_cmd);
		free(c->text);
		free(c);
		return;
	}
	pthread_mutex_lock(&g_q);
	if (g_tail)
		g_tail->next = c;
	else
		g_head = c;
	g_tail = c;
	pthread_cond_broadcast(&g_qcond);
	pthread_mutex_unlock(&g_q);
}

/*
 * Breakpoints are kept (1 install, 2 remove, 4 enable, 8 disable); GDL has none to set. A file
 * compiled already is compiled again from its copy before the next command (once no routine of
 * it runs), and that command is queued at once.
 */
NATIVE(void, UpdateBreakpoint)(JNIEnv *env, jobject self, jint action, jobject dto)
{
	jclass c = (*env)->GetObjectClass(env, dto);
	jstring jf = (*env)->CallObjectMethod(env, dto,
			(*env)->GetMethodID(env, c, "getFilePath", "()Ljava/lang/String;"));
	jint line = (*env)->CallIntMethod(env, dto, (*env)->GetMethodID(env, c, "getLine", "()I"));
	if (check(env))
		return;
	char *file = cstr(env, jf);
	pthread_mutex_lock(&g_data);
	int i;
	for (i = 0; i < g_nbps; i++)
		if (g_bps[i].line == line && strcmp(g_bps[i].file, file) == 0)
			break;
	if (action == 1 && i == g_nbps) {
		g_bps = realloc(g_bps, (g_nbps + 1) * sizeof(bp_t));
		g_bps[g_nbps].file = strdup(file);
		g_bps[g_nbps].line = line;
		g_bps[g_nbps++].enabled = 1;
	} else if (action == 2 && i < g_nbps) {
		free(g_bps[i].file);
		g_bps[i] = g_bps[--g_nbps];
	} else if ((action == 4 || action == 8) && i < g_nbps)
		g_bps[i].enabled = action == 4;
	int again = in_list(&g_compiled_files, file) && !in_list(&g_recompile, file);
	if (again)
		list_add(&g_recompile, file);
	pthread_mutex_unlock(&g_data);
	free(file);
	if (again)
		Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1ExecuteString(env, self, jstr(env, ""), JNI_TRUE,
				JNI_TRUE, JNI_FALSE);
}

NATIVE(void, GetRecallHistory)(JNIEnv *env, jobject self, jobject list)
{
	jclass c = (*env)->GetObjectClass(env, list);
	jmethodID add = (*env)->GetMethodID(env, c, "addRBuf", "(Ljava/lang/String;)V");
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_history.n; i++) {
		jstring s = jstr(env, g_history.v[i]);
		(*env)->CallVoidMethod(env, list, add, s);
		(*env)->DeleteLocalRef(env, s);
		if (check(env))
			break;
	}
	pthread_mutex_unlock(&g_data);
	check(env);
}

NATIVE(void, ClearRecallHistory)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_history.n; i++)
		free(g_history.v[i]);
	g_history.n = 0;
	pthread_mutex_unlock(&g_data);
}

/* Answers go straight to GDL's terminal, where READ or GET_KBRD waits for them. */
static jint answer(const char *s, size_t n)
{
	if (g_pid < 0)
		return -1;
	write_all(s, n);
	g_answered = 1;
	return 0;
}

NATIVE(jint, AnswerReadIOLine)(JNIEnv *env, jobject self, jstring line)
{
	char *s = cstr(env, line);
	size_t n = strlen(s);
	s = realloc(s, n + 2);
	s[n] = '\n';
	jint r = answer(s, n + 1);
	free(s);
	return r;
}

NATIVE(void, AnswerReadProgramLine)(JNIEnv *env, jobject self, jstring line)
{
	Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1AnswerReadIOLine(env, self, line);
}

NATIVE(jint, AnswerGetKeyboard)(JNIEnv *env, jobject self, jobject key)
{
	jclass c = (*env)->GetObjectClass(env, key);
	jchar ch = (*env)->CallCharMethod(env, key, (*env)->GetMethodID(env, c, "getCharacter", "()C"));
	if (check(env))
		return -1;
	jstring s = (*env)->NewString(env, &ch, 1);
	char *u = cstr(env, s);
	jint r = answer(u, strlen(u));
	free(u);
	return r;
}

/* GDL never asks a modal question, so there is none to answer. */
NATIVE(jint, AnswerModalMessage)(JNIEnv *env, jobject self, jboolean yes)
{
	return -1;
}

NATIVE(jint, RequestAbort)(JNIEnv *env, jobject self)
{
	if (g_pid < 0 || !g_executing)
		return 0;
	g_interrupted = 1;
	kill(g_pid, SIGINT);
	return 1;
}

NATIVE(jboolean, IsQueueEmpty)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_q);
	jboolean r = g_head == NULL;
	pthread_mutex_unlock(&g_q);
	return r;
}


/*
 * Builds an IDLVariable from GDL's HELP of the variable: its type, and for a
 * scalar its value (strings and floating values printed in full). Arrays,
 * structures, pointers, objects and complex values keep only their type.
 */
NATIVE(jobject, GetVar)(JNIEnv *env, jobject self, jstring jname)
{
	jclass vc = (*env)->FindClass(env, "com/cyroro/jdml/ips/IDLVariable");
	if (vc == NULL) {
		check(env);
		return NULL;
	}
	jobject var = (*env)->NewObject(env, vc, (*env)->GetMethodID(env, vc, "<init>", "()V"));
	if (g_pid < 0)
		return var;
	char *name = cstr(env, jname);
	char *q = malloc(strlen(name) + 64);
	sprintf(q, "help, %s", name);
	char *help = query(env, q);
	int type = 0;
	char *value = NULL;
	if (strncmp(help, "** Structure", 12) == 0)
		type = 8;
	else if (help[0] != '%') {
		char *p = help + strcspn(help, " \n");
		p += strspn(p, " \n");
		type = type_code(p);
		if (type >= 0)
			value = strchr(p, '=');
		else
			type = strchr(p, '=') != NULL ? 11 : 0; /* LIST, HASH and the like are objects */
	}
	if (value != NULL) {
		value++;
		value += strspn(value, " ");
		chomp(value);
	}
	int scalar = value != NULL && strncmp(value, "Array[", 6) != 0;
	char *exact = NULL;
	if (scalar && (type == 7 || type == 4 || type == 5)) {
		const char *fmt = type == 7 ? "(A)" : type == 4 ? "(E0.8)" : "(E0.16)";
		sprintf(q, "print, %s, format='%s'", name, fmt);
		exact = query(env, q);
		size_t n = strlen(exact);
		if (n > 0 && exact[n - 1] == '\n')
			exact[n - 1] = 0;
	}
	const char *m = NULL, *sig = NULL;
	jvalue arg;
	if (scalar) {
		switch (type) {
		case 1: m = "setByte"; sig = "(B)V"; arg.b = (jbyte)strtol(value, NULL, 10); break;
		case 2: m = "setInt"; sig = "(S)V"; arg.s = (jshort)strtol(value, NULL, 10); break;
		case 12: m = "setUint"; sig = "(S)V"; arg.s = (jshort)strtoul(value, NULL, 10); break;
		case 3: m = "setLong"; sig = "(I)V"; arg.i = (jint)strtol(value, NULL, 10); break;
		case 13: m = "setUlong"; sig = "(I)V"; arg.i = (jint)(unsigned)strtoul(value, NULL, 10); break;
		case 14: m = "setLong64"; sig = "(J)V"; arg.j = (jlong)strtoll(value, NULL, 10); break;
		case 15: m = "setUlong64"; sig = "(J)V"; arg.j = (jlong)strtoull(value, NULL, 10); break;
		case 4: m = "setFloat"; sig = "(F)V"; arg.f = strtof(exact, NULL); break;
		case 5: m = "setDouble"; sig = "(D)V"; arg.d = strtod(exact, NULL); break;
		case 7: m = "setString"; sig = "(Ljava/lang/String;)V"; arg.l = jstr(env, exact); break;
		}
	}
	if (m == NULL) {
		m = "setUnsupportedType";
		sig = "(I)V";
		arg.i = type;
	}
	(*env)->CallVoidMethodA(env, var, (*env)->GetMethodID(env, vc, m, sig), &arg);
	check(env);
	free(exact);
	free(help);
	free(q);
	free(name);
	return var;
}

/* The new value is assigned in GDL to the variable that the debug-model handle stands for. */
NATIVE(void, UpdateVariableValue)(JNIEnv *env, jobject self, jlong handle, jstring value)
{
	char *v = cstr(env, value), *text = NULL;
	pthread_mutex_lock(&g_data);
	if (handle >= 0 && handle < g_vars.n) {
		text = malloc(strlen(g_vars.v[handle]) + strlen(v) + 4);
		sprintf(text, "%s = %s", g_vars.v[handle], v);
	}
	pthread_mutex_unlock(&g_data);
	free(v);
	if (text == NULL)
		return;
	jstring j = jstr(env, text);
	/* update 2: the variable is reported after it even when IDL refused the value and it did not
	   change, so that the view shows its value again */
	Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1ExecuteString(env, self, j, JNI_TRUE, 2, JNI_FALSE);
	free(text);
}

NATIVE(void, SetTTYSize)(JNIEnv *env, jobject self, jint rows, jint cols)
{
	g_rows = rows;
	g_cols = cols;
	if (g_fd >= 0) {
		struct winsize ws = {rows, cols, 0, 0};
		ioctl(g_fd, TIOCSWINSZ, &ws);
	}
}

/* Preferences are kept as IDL gets them, "NAME value", and given back; they outlast the session in
   the user preference file. */
NATIVE(void, GetPreferences)(JNIEnv *env, jobject self, jobject dto)
{
	jclass c = (*env)->GetObjectClass(env, dto);
	jmethodID add = (*env)->GetMethodID(env, c, "addPref", "(Ljava/lang/String;)V");
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < g_prefs.n; i++) {
		jstring s = jstr(env, g_prefs.v[i]);
		(*env)->CallVoidMethod(env, dto, add, s);
		(*env)->DeleteLocalRef(env, s);
		if (check(env))
			break;
	}
	pthread_mutex_unlock(&g_data);
	check(env);
}

NATIVE(void, SetPreferences)(JNIEnv *env, jobject self, jobject dto)
{
	jclass c = (*env)->GetObjectClass(env, dto);
	jobjectArray a = (*env)->CallObjectMethod(env, dto,
			(*env)->GetMethodID(env, c, "getPrefs", "()[Ljava/lang/String;"));
	if (check(env) || a == NULL)
		return;
	int n = (*env)->GetArrayLength(env, a);
	pthread_mutex_lock(&g_data);
	for (int i = 0; i < n; i++) {
		char *p = cstr(env, (*env)->GetObjectArrayElement(env, a, i));
		size_t k = strcspn(p, " ");
		int j;
		for (j = 0; j < g_prefs.n; j++)
			if (strncmp(g_prefs.v[j], p, k) == 0 && (g_prefs.v[j][k] == ' ' || g_prefs.v[j][k] == 0))
				break;
		if (j < g_prefs.n) {
			free(g_prefs.v[j]);
			g_prefs.v[j] = p;
		} else {
			list_add(&g_prefs, p);
			free(p);
		}
	}
	/* and kept in the user preference file */
	char *file = pref_file();
	if (file != NULL) {
		*strrchr(file, '/') = 0;
		mkdir(file, 0700);
		file[strlen(file)] = '/';
	}
	FILE *f = file ? fopen(file, "w") : NULL;
	for (int i = 0; f != NULL && i < g_prefs.n; i++)
		fprintf(f, "%s\n", g_prefs.v[i]);
	if (f != NULL)
		fclose(f);
	free(file);
	pthread_mutex_unlock(&g_data);
	/* GDL gets them in its environment, where PREF_GET reads them */
	char *cmd = prefs_command();
	if (cmd != NULL && g_pid > 0) {
		jstring j = jstr(env, cmd);
		Java_com_cyroro_idldt_core_ips_IPS_1Access_IPS_1ExecuteString(env, self, j, JNI_TRUE, JNI_FALSE, JNI_FALSE);
		(*env)->DeleteLocalRef(env, j);
	}
	free(cmd);
}

/*
 * While a thread holds the atomic lock, the IDL thread starts no queued
 * command, so that thread's requests run without others in between.
 */
NATIVE(void, AtomicLock)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_cmd);
	pthread_mutex_lock(&g_gdl);
	pthread_mutex_lock(&g_q);
	g_atomic_depth++;
	g_atomic_owner = pthread_self();
	pthread_mutex_unlock(&g_q);
}

NATIVE(void, AtomicUnlock)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&g_q);
	if (g_atomic_depth > 0 && pthread_equal(g_atomic_owner, pthread_self())) {
		g_atomic_depth--;
		pthread_cond_broadcast(&g_qcond);
		pthread_mutex_unlock(&g_q);
		pthread_mutex_unlock(&g_gdl);
		pthread_mutex_unlock(&g_cmd);
		return;
	}
	pthread_mutex_unlock(&g_q);
}

/* No IDL graphics windows are embedded: there is no native window handle. */
NATIVE(jlong, GetWindowHandle)(JNIEnv *env, jobject self, jobject control)
{
	return 0;
}
