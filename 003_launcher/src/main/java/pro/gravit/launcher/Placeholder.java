package pro.gravit.launcher;

class Placeholder {
}
